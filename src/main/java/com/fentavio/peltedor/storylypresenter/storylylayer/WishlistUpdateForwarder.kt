package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.data.managers.product.STRProductItem
import no.CartUpdateHandler

internal class WishlistUpdateForwarder3(
    private val layer: PeltedorLayerPresenter
) : CartUpdateHandler {
    override fun invoke(
        event: PeltedorEvent,
        wishlistItem: STRProductItem?,
        segue: ((tag: String?) -> Unit)?,
        sourceSegue: ((tag: String?) -> Unit)?
    ) {
        // Handler is read at each call; when unset, the update and both segues are silently
        // dropped.
        layer.onWishlistUpdate?.invoke(event, wishlistItem, segue, sourceSegue)
    }
}
