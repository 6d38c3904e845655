package com.fentavio.peltedor.storylypresenter.storylylayer

import androidx.recyclerview.widget.DiffUtil
import com.fentavio.peltedor.data.GroupItemData

internal class ProductDiffCallback(
    val oldItems: List<GroupItemData?>,
    val newItems: List<GroupItemData?>,
    val itemListener: ProductListLayer.ItemComparator
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        // the listener is expected to be the id-based comparator
        itemListener as ProductListLayer.IdComparator
        // Two null entries count as the same item, since null == null.
        return oldItem?.id == newItem?.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Contents match only when the whole items are equal, so a changed price, title or image
        // is reported as a content change.
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }
}
