package com.fentavio.peltedor.storylypresenter.storylylayer.peltedorProductList

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import animation.ProductListContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import interaction.InteractionEvent
import peltedor.layer.callbacks.LayerImageView

/** A list of products; tapping one opens its page. */
internal class ProductListLayer(
    context: Context,
    imageProvider: RequestQueue
) : LayerImageView(context) {
    lateinit var onLayerLoadFail: () -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    lateinit var onUserInteractionStarted: () -> Unit
    lateinit var onUserInteractionEnded: () -> Unit
    lateinit var onUserActionClicked: (StoryData, String?, List<STRProductItem>?) -> Unit
    lateinit var onWishlistUpdate: (PeltedorEvent, STRProductItem?, ((Any?) -> Unit)?, ((Any?) -> Unit)?) -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        (storyData.content as ProductListContent).products.forEach { product ->
            column.addView(TextView(context).apply {
                text = product.title
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
                setOnClickListener { onUserActionClicked(storyData, product.url, listOf(product)) }
            })
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        onLayerLoad()
    }
}
