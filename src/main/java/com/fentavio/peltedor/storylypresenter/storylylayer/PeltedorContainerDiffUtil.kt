package com.fentavio.peltedor.storylypresenter.storylylayer

import androidx.recyclerview.widget.DiffUtil
import com.fentavio.peltedor.data.GroupItemData

/**
 * Compares the stories of a group's pages by id.
 */
internal class PeltedorContainerDiffUtil(
    private val oldItems: List<GroupItemData>,
    private val newItems: List<GroupItemData>,
    private val adapter: PeltedorLayerContainerRecyclerView.AdapterMarker
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].id == newItems[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
