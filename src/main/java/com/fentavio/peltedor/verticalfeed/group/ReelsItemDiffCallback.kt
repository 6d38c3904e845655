/*
 * Compares old and new lists of nullable group items for DiffUtil. Items match by id, and contents
 * match by contentKey. Two null entries count as the same item with the same contents, because
 * both sides compare as null.
 */
package com.fentavio.peltedor.verticalfeed.group

import androidx.recyclerview.widget.DiffUtil
import com.fentavio.peltedor.data.PeltedorGroupItem

internal class ReelsItemDiffCallback(
    private val oldItems: List<PeltedorGroupItem?>,
    private val newItems: List<PeltedorGroupItem?>,
    private val callback: PeltedorGroupRecyclerView.GroupAdapterMarker?
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    /**
     * A null callback also fails the adapter cast below, so every diff needs a non-null adapter
     * callback.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldFeedGroup = oldItems[oldItemPosition]
        val newFeedGroup = newItems[newItemPosition]

        // Only the adapter variant is expected here; anything else fails the cast
        callback as PeltedorGroupRecyclerView.PeltedorGroupAdapter

        return oldFeedGroup?.id == newFeedGroup?.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition]?.contentKey() == newItems[newItemPosition]?.contentKey()
    }
}
