package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.data.managers.product.STRProductItem
import no.CartUpdateHandler

internal class WishlistUpdateForwarder(
    private val layer: PeltedorLayerPresenter
) : CartUpdateHandler<PeltedorEvent, STRProductItem?, ((tag: Any?) -> Unit)?, ((tag: Any?) -> Unit)?, Unit> {
    override fun invoke(
        event: PeltedorEvent,
        wishlistItem: STRProductItem?,
        productCallback: ((tag: Any?) -> Unit)?,
        resultCallback: ((tag: Any?) -> Unit)?
    ) {
        // Handler is read at each call; when unset, the update and both callbacks are silently
        // dropped.
        layer.onWishlistUpdate?.invoke(event, wishlistItem, productCallback, resultCallback)
    }
}
