package peltedor.layer.callbacks

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageRequest
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import layer.LayerSize
import kotlin.math.roundToInt

/**
 * The view of one story layer. Once its content is ready it calls onLayerLoad; the presenter then
 * adds it to the page and gives it the page's safe frame, in which it is placed by the layer's
 * position and size (percent).
 */
internal abstract class LayerImageView(context: Context) : FrameLayout(context) {
    lateinit var peltedorLayerItem: StoryData

    internal lateinit var onLayerLoad: () -> Unit

    /** What the layer shows now, for pictures of the page; null when it has nothing drawn. */
    var currentBitmap: Bitmap? = null

    /** Layers whose picture or video comes later report its readiness apart from loading. */
    internal open val reportsReadiness: Boolean = false

    /** How long the layer plays, in ms, when it sets the story's length. */
    internal open val duration: Int? = null

    var safeFrame: SafeFrame? = null
        set(value) {
            field = value
            value?.let { layoutAdView(LayerSize(it.width.first, it.width.second)) }
        }

    /** Places the layer in the given frame by its position and size. */
    open fun layoutAdView(previousIndex: LayerSize) {
        val frame = safeFrame ?: return
        val item = peltedorLayerItem
        val params = LayoutParams(
            (previousIndex.width * item.widthPercent / 100f).roundToInt(),
            (previousIndex.height * item.heightPercent / 100f).roundToInt()
        )
        params.marginStart = (frame.topLeftPoint.first + previousIndex.width * item.position.x / 100f).roundToInt()
        params.topMargin = (frame.topLeftPoint.second + previousIndex.height * item.position.y / 100f).roundToInt()
        layoutParams = params
    }

    /** Shows the layer's content. */
    open fun update(storyData: StoryData) {
        peltedorLayerItem = storyData
    }

    /** Loads url into a view filling the layer; the bitmap is kept as currentBitmap. */
    protected fun addImage(imageProvider: RequestQueue, url: String, onReady: () -> Unit, onFailed: () -> Unit): ImageView {
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageProvider.add(ImageRequest(url, { bitmap ->
            currentBitmap = bitmap
            image.setImageBitmap(bitmap)
            onReady()
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888) { onFailed() })
        return image
    }

    /** A centred text filling the layer. */
    protected fun addText(text: String, textColor: Int, backgroundColor: Int): TextView {
        val view = TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setBackgroundColor(backgroundColor)
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return view
    }

    /** Hands the layer's action on, through ProductActionCallback for the layers that have one. */
    fun performUserAction(storyData: StoryData, ctaType: String?, products: List<STRProductItem>? = null) {
        (this as? ProductActionCallback)?.let {
            ProductActionCallback.ProductActionCallbackDefaults.performUserAction(it, storyData, ctaType, products)
        }
    }

    fun resume() {
        resumeAd()
        resumeAdLayer()
    }

    fun pause() {
        pauseAd()
    }

    fun reset() {
        clearAd()
    }

    fun release() {
        clearAd()
        currentBitmap = null
    }

    /** Starts what the layer plays (video, timer, ad). */
    open fun resumeAd() {}

    /** Starts the layer's own animation. */
    open fun resumeAdLayer() {}

    open fun pauseAd() {}

    /** Drops what the layer holds. */
    open fun clearAd() {}
}
