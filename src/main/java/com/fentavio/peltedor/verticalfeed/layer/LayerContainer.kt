/*
 * Loads, positions and tracks the overlay layers of one story item inside a FrameLayout.
 * startLoading moves the state from Initiated to Buffering and, just before the next draw,
 * requests products and starts the metadata manager. Layers are registered into a LayerBatch,
 * reported through onLayerReady, which decrements two pending counters, and attached on the main
 * thread by addLayer. When the buffer counter reads zero, onAllLayersLoaded fires; when the load
 * counter also reads zero, the state becomes Loaded and the duration goes out through
 * onAllLayersAdded. reset returns the container to Initiated so it can be reused.
 */
package com.fentavio.peltedor.verticalfeed.layer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.StoryType
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.config.STRConfig
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.data.managers.product.STRWishlistEventResult
import com.fentavio.peltedor.storylypresenter.storylylayer.AdLayerView
import com.fentavio.peltedor.storylypresenter.storylylayer.CtaLayerView
import com.fentavio.peltedor.storylypresenter.storylylayer.MediaLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.PeltedorLayerView
import events.InteractionEvent
import peltedor.layer.callbacks.LayerImageView
import layers.LayerMetadataManager
import layers.SafeFrame
import localization.Localizer
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
internal class LayerContainer(
    private val context: Context,
    private val config: STRConfig,
    tracker: AnalyticsTracker?,
    private val stringProvider: Localizer
) :
    FrameLayout(context) {

    internal var peltedorGroupItem: PeltedorGroupItem? = null

    internal var currentState: LoadState = LoadState.Initiated
    /**
     * 7000 is the default and reset restores it; on reaching Loaded it is replaced by
     * maxLayerDuration, which can be null.
     */
    internal var storyDuration: Int? = 7000
    internal var onUserInteractionStarted: (() -> Unit)? = null
    internal var onUserInteractionEnded: (() -> Unit)? = null
    internal var onAllLayersAdded: ((storyDuration: Int?) -> Unit)? = null
    internal var onAllLayersLoaded: (() -> Unit)? = null
    internal var onBufferStart: (() -> Unit)? = null
    internal var onBufferEnd: (() -> Unit)? = null
    internal var onCompleted: (() -> Unit)? = null
    internal var onSessionTimeUpdated: ((currentTime: Long) -> Unit)? = null
    internal var onNextClick: ((Boolean) -> Unit)? = null

    internal var onLayerLoadBegin: (() -> Unit)? = null
    internal var onLayerLoadFail: (() -> Unit)? = null

    internal var onMetadataPartsReady: ((parts: List<Pair<Int, Float>>) -> Unit)? = null

    internal var onProductsRequested: ((PeltedorGroupItem?, GroupItemData) -> Unit)? = null
    internal var onWishlistUpdate: ((PeltedorEvent, STRProductItem, ((STRProductItem) -> Unit), ((STRWishlistEventResult) -> Unit)) -> Unit)? =
        null
    internal var onUserReaction: ((AnalyticsEvent, StoryData, StoryComponent, InteractionEvent, ((Boolean) -> Unit)) -> Unit)? =
        null
    internal var onUserActionClicked: ((StoryData, String, List<STRProductItem>) -> Unit)? =
        null

    private lateinit var peltedorItem: GroupItemData
    private var layerBatch: LayerBatch? = null
    private var maxLayerDuration: Int? = null
    private var isLoaded = false
    internal var isInitialPending = true
    /**
     * onLayerReady decrements these, the buffer one for isLoad false and the load one for isLoad
     * true; atomic so concurrent decrements are not lost.
     */
    private var pendingBufferCount = AtomicInteger(0)
    private var pendingLoadCount = AtomicInteger(0)
    /**
     * Stays true until the first Buffering to Loaded transition; after that, ready layers are
     * attached at once and newly positioned layers resume.
     */
    private var isLoadingLayers = true

    /**
     * Created lazily on first use and wired back to this container through both handler objects.
     */
    private val metadataManager: LayerMetadataManager by lazy {
        LayerMetadataManager(context).apply {
            updateLayersReference = UpdateLayersReference(this@LayerContainer)
            metadataPartsHandler = MetadataPartsHandler(this@LayerContainer)
        }
    }

    fun captureBitmap(withLayers: Boolean): Bitmap? {
        // With layers, the parent is drawn and must be a RelativeLayout, otherwise null is
        // returned; without, only this container is drawn.
        val root = if (withLayers) parent as? RelativeLayout else this
        return root?.let {
            // Bitmap.createBitmap throws for a zero width or height, so this needs a laid-out
            // root.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // Each registered layer then gets a chance to draw onto the same canvas through
            // CanvasDrawer.
            layerBatch?.withLayerList(CanvasDrawer(canvas))
            bitmap
        }
    }

    fun pauseLayers() {
        // Metadata time goes back to 0 before every registered layer is paused.
        metadataManager.setTime(0)
        layerBatch?.withLayerMap {
            it.values.forEach { layer -> layer.pause() }
        }
    }

    fun startLoading(item: GroupItemData) {
        // Only Initiated starts work; Loaded and LoadFailed replay their callback, and a call
        // while Buffering does nothing, so loading is not restarted.
        when (currentState) {
            LoadState.Initiated -> {
                peltedorItem = item
                layerBatch = LayerBatch()
                currentState = LoadState.Buffering
                onLayerLoadBegin?.invoke()
                // Deferred until just before the next draw, after layout, so measuredWidth and
                // measuredHeight are set when layers are positioned.
                doOnPreDraw {
                    onProductsRequested?.invoke(peltedorGroupItem, item)
                    metadataManager.startLoading(item)
                }
            }

            LoadState.Loaded -> onAllLayersAdded?.invoke(storyDuration)
            LoadState.LoadFailed -> onLayerLoadFail?.invoke()
            else -> Unit
        }
    }

    fun registerLayer(storyData: StoryData, layer: LayerImageView) {
        // Keyed by story id, so a duplicate id replaces the map entry while the list still appends
        // the layer again.
        layerBatch?.withLayerMap { it[storyData.id] = layer }
        layerBatch?.withLayerList { it.add(layer) }
    }

    private fun positionLayer(layer: LayerImageView) {
        addView(layer)

        // Fit a 9:16 safe frame inside the container
        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        // Height over width of a 9:16 frame. For 1080x2400, 2.22 >= 1.78 gives 1080x1920; for
        // 1080x1600, 1.48 < 1.78 gives 900x1600.
        val ratioWH = 1.7777778f
        val ratioHW = height / width
        val containerWidth = if (ratioHW >= ratioWH) width else height / ratioWH
        val containerHeight = if (ratioHW >= ratioWH) width * ratioWH else height
        // Zero margins anchor the frame at the top left.
        val marginLeft = 0f
        val marginTop = 0f

        layer.setSafeFrame(
            SafeFrame(
                Pair(containerWidth, containerHeight),
                Pair(marginLeft, marginTop)
            )
        )
        // Resume only once the initial load is over and someone listens for it.
        if (!isLoadingLayers && onAllLayersAdded != null) layer.resume()

        // For ad groups the first CtaLayerView child is handed to every AdLayerView under "cta";
        // without one nothing is linked.
        if (peltedorGroupItem?.type == StoryGroupType.Ad) {
            val ctaLayer = children.firstOrNull { it is CtaLayerView } ?: return
            val ctaMap = mapOf("cta" to ctaLayer)
            children.forEach {
                if (it is AdLayerView) it.setLayers(ctaMap)
            }
        }
    }

    fun updateSessionTime(sessionStartTime: Long?, lastPlayedTime: Long?) {
        if (sessionStartTime == null || lastPlayedTime == null) return
        metadataManager.updateSessionTime(sessionStartTime, lastPlayedTime)
    }

    fun addLayer(layer: LayerImageView) {
        // addView throws for a view that already has a parent, so attached layers are skipped.
        if (layer.parent != null) return
        // The z order is fixed from the metadata index before the posted add runs.
        layer.z = metadataManager.zIndexOf(layer.peltedorLayerItem.index)
        // Posted to the main looper so addView runs on the UI thread whoever calls this.
        Handler(Looper.getMainLooper()).post {
            positionLayer(layer)
        }
    }

    fun onLayerReady(layer: LayerImageView, duration: Int? = null, isLoad: Boolean? = null) {
        duration?.let {
            // Keeps the longest duration seen during the initial load only; 5000 then 8000 leaves
            // 8000.
            if (isLoadingLayers) maxLayerDuration = maxLayerDuration?.let { current -> Math.max(it, current) } ?: it
        }
        when (isLoad) {
            true -> pendingLoadCount.decrementAndGet()
            false -> pendingBufferCount.decrementAndGet()
            null -> {
                pendingLoadCount.decrementAndGet()
                pendingBufferCount.decrementAndGet()
            }
        }
        // After the initial load a ready layer is simply attached.
        if (!isLoadingLayers) {
            addLayer(layer)
            return
        }
        // Locks so the isLoaded and currentState check-and-set happens once even with concurrent
        // callers.
        synchronized(this) {
            if (pendingBufferCount.get() == 0 && !isLoaded) {
                onAllLayersLoaded?.invoke()
                // The first phase hands the layer list to ItemListHandler and then sets isLoaded
                // so it never repeats.
                layerBatch?.withLayerList(ItemListHandler(this))
                isLoaded = true
            }

            if (pendingLoadCount.get() == 0 && isLoaded) {
                // Image stories drop the layer duration, so storyDuration becomes null.
                if (peltedorItem.storyType == StoryType.Image) {
                    maxLayerDuration = null
                }
                if (currentState == LoadState.Buffering) {
                    currentState = LoadState.Loaded
                    storyDuration = maxLayerDuration
                    onAllLayersAdded?.invoke(storyDuration)
                    isLoadingLayers = false
                }
            }
        }
    }

    /**
     * Releases every layer, drops the batch, detaches the metadata manager and removes all views;
     * the callbacks and peltedorGroupItem are kept.
     */
    fun reset() {
        currentState = LoadState.Initiated
        storyDuration = 7000
        isLoadingLayers = true
        isLoaded = false
        maxLayerDuration = null
        layerBatch?.withLayerList { it.forEach { layer -> layer.release() } }
        layerBatch = null
        metadataManager.owner = null
        metadataManager.layers.clear()

        removeAllViews()
    }

    internal fun setLayerVisibility(visible: Boolean) {
        // Static PeltedorLayerView layers and MediaLayer stay as they are; GONE also removes the
        // others from layout.
        layerBatch?.withLayerMap {
            it.values
                .filter {
                    val isStatic = (it as? PeltedorLayerView)?.peltedorLayer?.isStatic ?: false
                    return@filter !isStatic && it !is MediaLayer
                }
                .forEach {
                    it.visibility = if (visible) View.VISIBLE else View.GONE
                }
        }
    }

    enum class LoadState {
        Initiated,
        Buffering,
        Loaded,
        LoadFailed
    }

    /**
     * The list and the map each use their own lock, so registerLayer updates them one after the
     * other, not together.
     */
    inner class LayerBatch {
        val layerList = mutableListOf<LayerImageView>()
        val layerMap = mutableMapOf<String, LayerImageView>()

        fun withLayerList(block: (MutableList<LayerImageView>) -> Unit) {
            synchronized(layerList) {
                block(layerList)
            }
        }

        fun withLayerMap(block: (MutableMap<String, LayerImageView>) -> Unit) {
            synchronized(layerMap) { 
                block(layerMap)
            }
        }
    }

}
