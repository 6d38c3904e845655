/*
 * Tells DiffUtil how two story lists differ: identity comes from the adapter's calculateDiffCheck,
 * while contents count as unchanged when the ids match.
 */
package com.fentavio.peltedor.verticalfeed.layer

import androidx.recyclerview.widget.DiffUtil
import com.fentavio.peltedor.data.PeltedorItem

internal class StoryDiffCallback(
    private val oldList: List<PeltedorItem?>,
    private val newList: List<PeltedorItem?>,
    private val itemComparator: ReelsLayerContainerRecyclerView.GroupAdapterContract
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // The comparator must be a PeltedorGroupAdapter, or this throws ClassCastException.
        return (itemComparator as ReelsLayerContainerRecyclerView.PeltedorGroupAdapter).calculateDiffCheck(
            oldList[oldItemPosition],
            newList[newItemPosition]
        )
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Two null entries compare equal, and a null entry against a non-null item counts as
        // changed.
        return oldList[oldItemPosition]?.id == newList[newItemPosition]?.id
    }
}
