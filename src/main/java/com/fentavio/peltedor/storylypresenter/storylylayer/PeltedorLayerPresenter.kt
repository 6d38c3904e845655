/*
 * Hosts the layers of one story as a FrameLayout and tracks when they have finished loading, so
 * the player knows when the story is ready and how long it lasts. loadStory moves the state from
 * Initiated to Buffering and hands the group to a lazily built LayerMetadataManager. Each layer
 * then reports back through loadLayer, changeLayer or showLayer, which all funnel into
 * onLayerLoaded. That method counts down two shared atomic counters and, once both reach zero,
 * switches to Loaded and publishes the longest layer duration. Layers are kept in a
 * LayerEventListener registry, locked per collection, and are attached to the view on the main
 * thread.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.config.PeltedorConfig
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.data.managers.product.STRWishlistEventResult
import localization.Localizer
import interaction.InteractionEvent
import handlers.CartItemUpdateCallback
import handlers.CartUpdateHandler
import handlers.FiveArgHandler
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import peltedor.layer.callbacks.LayerImageView
import peltedor.layer.callbacks.LayerMetadataManager
import peltedor.layer.callbacks.SafeFrame
import layercontent.StorylyInternalSnapChatCallback
import res.BoolResources
import viewutil.addChildView

@SuppressLint("ViewConstructor")
internal class PeltedorLayerPresenter(
    private val context: Context,
    private val config: PeltedorConfig,
    analyticsTracker: AnalyticsTracker?,
    internal val renderConfig: Localizer
) : FrameLayout(context) {
    internal var onCompleted: (() -> Unit)? = null
    internal var layerRegistry: LayerEventListener? = null

    /**
     * Outstanding layer loads and adds. onLayerLoaded decrements them and treats zero as the
     * signal that every layer has reported.
     */
    internal var pendingLoadCount: AtomicInteger = AtomicInteger(0)
    internal var pendingAddCount: AtomicInteger = AtomicInteger(0)
    /**
     * Set once pendingLoadCount first reaches zero, so onAllLayersLoaded fires at most once per
     * load until reset.
     */
    private var allLayersLoaded: Boolean = false
    /**
     * Longest duration reported while loading. Null until the first layer reports one.
     */
    private var maxLayerDuration: Int? = null

    /**
     * Built on first access. Its two callbacks are bound to this presenter, so metadata updates
     * flow back here.
     */
    private val layerMetadataLazy: Lazy<LayerMetadataManager> = lazy {
        LayerMetadataManager(context).apply {
            updateLayersReference = UpdateLayersReference(this@PeltedorLayerPresenter)
            metadataPartsCallback = MetadataPartsCallback(this@PeltedorLayerPresenter)
        }
    }

    private val layerMetadataManager: LayerMetadataManager
        get() = layerMetadataLazy.value

    /**
     * With useParent, a parent that is not a RelativeLayout yields null. A zero width or height
     * before layout makes Bitmap.createBitmap throw.
     */
    fun captureBitmap(useParent: Boolean): Bitmap? {
        val view: View? = when {
            useParent -> parent as? RelativeLayout
            else -> this
        }

        if (view == null) return null

        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            view.draw(canvas)
            // Runs after the view has drawn itself, so BitmapDrawAction works on the canvas that
            // already holds the view's pixels.
            layerRegistry?.withLayerList(BitmapDrawAction(canvas))
        }
    }

    /**
     * Resets the manager's time to zero, then releases every layer held in the registry map.
     */
    fun releaseLayers() {
        layerMetadataManager.resetTime(0)
        layerRegistry?.withLayerMap {
            it.values.forEach { it.release() }
        }
    }

    /**
     * Only Initiated starts a load. A call while Loaded replays the duration, and one after
     * LoadFailed replays the failure.
     */
    fun loadStory(storyGroup: GroupItemData) {
        when (currentState) {
            LayerState.Initiated -> {
                peltedorItem = storyGroup
                // A fresh registry per load, so layers from an earlier story are not mixed in.
                layerRegistry = LayerEventListener()
                currentState = LayerState.Buffering
                onLayerLoadBegin?.invoke()

                // Deferred to the next pre-draw, after layout, so products and metadata are
                // requested once the view has a measured size.
                doOnPreDraw {
                    onProductsRequested?.invoke(peltedorGroupItem, storyGroup)
                    layerMetadataManager.load(storyGroup)
                }
            }
            // Already loading: repeated calls neither restart the load nor fire callbacks.
            LayerState.Buffering -> {
            }
            LayerState.Loaded -> {
                onAllLayersAdded?.invoke(storyDuration)
            }
            LayerState.LoadFailed -> {
                onLayerLoadFail?.invoke()
            }
        }
    }

    /**
     * The map is keyed by story id, so a duplicate id replaces the map entry while the list keeps
     * both layers.
     */
    internal fun registerLayer(storyData: StoryData, layer: LayerImageView) {
        layerRegistry?.withLayerMap {
            it[storyData.id] = layer
        }
        layerRegistry?.withLayerList {
            it.add(layer)
        }
    }

    /**
     * The first metadata layer whose callback is a StorylyInternalSnapChatCallback, or null if
     * there is none.
     */
    internal val currentSwipeActionLayerItem: StoryData?
        get() = layerMetadataManager.layers.find { it.callback is StorylyInternalSnapChatCallback }

    internal var currentState: LayerState = LayerState.Initiated

    enum class LayerState {
        Initiated,
        Buffering,
        Loaded,
        LoadFailed
    }

    /**
     * A default that onLayerLoaded overwrites with maxLayerDuration. That value becomes null if no
     * layer reported a duration.
     */
    internal var storyDuration: Int? = 7000
    /**
     * True until all layers are added. Afterwards onLayerLoaded attaches each layer directly
     * instead of counting it.
     */
    internal var isLoading: Boolean = true
    internal var onNextClick: ((Boolean) -> Unit)? = null
    internal lateinit var peltedorItem: GroupItemData
    internal var peltedorGroupItem: PeltedorGroupItem? = null
    internal var onBufferStart: (() -> Unit)? = null
    internal var onBufferEnd: (() -> Unit)? = null
    internal var onUserReaction: FiveArgHandler<AnalyticsEvent, StoryData, StoryComponent, InteractionEvent, ((Boolean) -> Unit), Unit>? =
        null
    internal var onUserActionClicked: CartItemUpdateCallback<StoryData, String, List<STRProductItem>, Unit>? =
        null

    internal var onUserInteractionStarted: (() -> Unit)? = null
    internal var onUserInteractionEnded: (() -> Unit)? = null
    internal var onAllLayersAdded: ((Int?) -> Unit)? = null
    internal var onAllLayersLoaded: (() -> Unit)? = null
    internal var onLayerLoadBegin: (() -> Unit)? = null
    internal var onLayerLoadFail: (() -> Unit)? = null
    internal var onProductsRequested: ((PeltedorGroupItem?, GroupItemData) -> Unit)? = null
    internal var onSessionTimeUpdated: ((Long) -> Unit)? = null
    internal var onMetadataPartsReady: ((List<Pair<Int, Float>>) -> Unit)? = null
    internal var onWishlistUpdate: CartUpdateHandler<PeltedorEvent, STRProductItem, ((STRProductItem) -> Unit), ((STRWishlistEventResult) -> Unit), Unit>? =
        null

    /**
     * Only LayerItem2 children are drawn, so other layers stay transparent in the result.
     */
    fun getTransparentLayersBitmap(): Bitmap {
        val transparentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(transparentBitmap)

        canvas.drawColor(Color.TRANSPARENT)

        val filteredViews = children.filter { it is LayerItem2 }

        filteredViews.forEach { view ->
            canvas.save()
            // Each child draws in its own coordinates, so the canvas is shifted to the child's
            // position and restored afterwards.
            canvas.translate(view.x, view.y)
            view.draw(canvas)
            canvas.restore()
        }

        return transparentBitmap
    }

    /**
     * The video file of the first MediaLayer child, or null if no such child exists.
     */
    fun getVideoFile(): File? {
        return (children.firstOrNull { it is MediaLayer } as? MediaLayer)?.videoFile
    }

    /**
     * Both bounds are required. If either is null, the call does nothing.
     */
    fun updateSessionTime(startTime: Long?, endTime: Long?) {
        if (startTime == null || endTime == null) return
        layerMetadataManager.updateSessionTime(
            startTime = startTime,
            endTime = endTime
        )
    }

    internal fun attachLayer(layerImageView: LayerImageView) {
        // The z order comes from the metadata, looked up by the layer's id.
        layerImageView.z = layerMetadataManager.zOf(layerImageView.peltedorLayerItem.id)

        // View changes must happen on the main thread, since callers may report layers from other
        // threads.
        Handler(Looper.getMainLooper()).post {
            // A layer that is already a child is not added again or resized.
            if (layerImageView.parent == null) {
                addChildView(this, layerImageView)

                val targetWidth = measuredWidth.toFloat()
                val targetHeight = measuredHeight.toFloat()

                // Fit a 9:16 safe frame inside the measured bounds
                val targetAspectRatio = 16f / 9f
                val currentAspectRatio = targetHeight / targetWidth

                // Example: 1080x2400 gives a ratio of 2.22, at least 1.78, so the frame is
                // 1080x1920. 1080x1800 gives 1.67, so the frame is 1012.5x1800.
                val (adjustedWidth, adjustedHeight) = when {
                    currentAspectRatio >= targetAspectRatio -> {
                        targetWidth to (targetWidth * (16f / 9f))
                    }

                    else -> {
                        (targetHeight / (16f / 9f)) to targetHeight
                    }
                }
                // The frame is anchored at the top-left corner, not centred.
                layerImageView.safeFrame = SafeFrame(
                    width = adjustedWidth to adjustedHeight,
                    topLeftPoint = 0f to 0f
                )

                // A layer added after loading has finished starts playing at once.
                if (isLoading.not() && onAllLayersAdded != null) {
                    layerImageView.resume()
                }
            }

            // Ad groups only. Without an ActionLayer child the post ends here, and otherwise every
            // AdLayerView receives it under the key "cta". This runs on each attach.
            if (peltedorGroupItem?.type == StoryGroupType.Ad) {
                val ctaLayerView = children.firstOrNull { it is ActionLayer } ?: return@post

                val layers = mapOf("cta" to ctaLayerView)
                children.forEach { child ->
                    if (child is AdLayerView) {
                        child.setLayers(layers)
                    }
                }
            }
        }
    }

    /** Where the layers load their pictures from. */
    private val imageProviderLazy: Lazy<RequestQueue> = lazy { Volley.newRequestQueue(context) }

    /**
     * Delegates to the lazy holder, so the lifecycle hooks can check whether the queue exists
     * without creating it.
     */
    internal val imageProvider: RequestQueue by imageProviderLazy

    /**
     * A layer is loaded; one that reports its picture's readiness apart counts only as loaded
     * here. With animate it fades in when shown.
     */
    internal fun loadLayer(item: LayerImageView, animate: Boolean = true) {
        if (animate) {
            item.alpha = 0f
            item.animate().alpha(1f).start()
        }
        // Layers that report readiness separately decrement only pendingLoadCount here. Others
        // decrement both counters.
        onLayerLoaded(item, item.duration, if (item.reportsReadiness) false else null)
    }

    /**
     * Same as loadLayer, so every refresh decrements the counters again.
     */
    internal fun refreshLayer(item: LayerImageView, animate: Boolean = true) {
        loadLayer(item, animate)
    }

    /**
     * A layer shown (isVisible true: it is also ready) or kept hidden until it is (false); without
     * isVisible it is simply loaded.
     */
    internal fun changeLayer(view: LayerImageView, isVisible: Boolean? = null) {
        when (isVisible) {
            null -> loadLayer(view)
            true -> {
                view.visibility = View.VISIBLE
                // Visible decrements only pendingAddCount and hidden only pendingLoadCount, so a
                // layer reported hidden and later visible counts once toward each.
                onLayerLoaded(view, view.duration, true)
            }
            false -> {
                view.visibility = View.INVISIBLE
                onLayerLoaded(view, view.duration, false)
            }
        }
    }

    /** A layer whose picture is ready (isReady) counts as added; otherwise it is loaded. */
    internal fun showLayer(view: LayerImageView, isReady: Boolean = false) {
        if (isReady) onLayerLoaded(view, view.duration, true) else loadLayer(view)
    }

    // isAdded: true counts only the added layer, false only the loaded layer, null both
    internal fun onLayerLoaded(layerImageView: LayerImageView, layerDuration: Int? = null, isAdded: Boolean? = null) {
        // Example: layers of 5000 and 9000 ms leave 9000. The lock keeps concurrent reports from
        // losing the larger value.
        if (isLoading && layerDuration != null) {
            synchronized(this) {
                maxLayerDuration?.let { maxLayerDuration = max(layerDuration, it) } ?: run { maxLayerDuration = layerDuration }
            }
        }
        when (isAdded) {
            true -> pendingAddCount.decrementAndGet()
            false -> pendingLoadCount.decrementAndGet()
            null -> {
                pendingAddCount.decrementAndGet()
                pendingLoadCount.decrementAndGet()
            }
        }
        // After loading has finished, counters no longer gate anything and the layer is attached
        // right away.
        if (!isLoading) {
            attachLayer(layerImageView)
            return
        }
        synchronized(this) {
            // The first completion step runs the LayerListHandler over all layers, then marks
            // loading as done.
            if (pendingLoadCount.get() == 0 && !allLayersLoaded) {
                onAllLayersLoaded?.invoke()
                layerRegistry?.withLayerList(LayerListHandler(this))
                allLayersLoaded = true
            }
            // The second step needs the first to have happened and the state still to be
            // Buffering, so Loaded is entered once. Both steps can complete in the same call.
            if (pendingAddCount.get() == 0 && allLayersLoaded && currentState == LayerState.Buffering) {
                currentState = LayerState.Loaded
                storyDuration = maxLayerDuration
                onAllLayersAdded?.invoke(storyDuration)
                isLoading = false
            }
        }
    }

    /**
     * Returns to Initiated with the default duration, resets and drops every layer, clears the
     * manager's layers and removes all child views so loadStory can start over.
     */
    fun reset() {
        currentState = LayerState.Initiated
        storyDuration = 7000
        isLoading = true
        allLayersLoaded = false
        maxLayerDuration = null
        layerRegistry?.withLayerList {
            it.forEach { layer -> layer.reset() }
        }
        layerRegistry = null
        layerMetadataManager.apply {
            currentItem = null
            layers.clear()
        }
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only restarts a queue that already exists. Attaching never creates one.
        if (imageProviderLazy.isInitialized()) {
            imageProvider.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (imageProviderLazy.isInitialized()) {
            imageProvider.stop()
        }
        // A boolean resource decides whether detaching also clears the loaded story.
        if (resources.getBoolean(BoolResources.resetOnDetach)) {
            reset()
        }
    }

    /**
     * The list and the map are each guarded by their own monitor. Callers touch them only inside
     * withLayerList or withLayerMap.
     */
    inner class LayerEventListener {
        var layerList: MutableList<LayerImageView> = ArrayList()
        var layerMap: MutableMap<String, LayerImageView> = LinkedHashMap()

        fun withLayerList(action: (MutableList<LayerImageView>) -> Unit) {
            synchronized(layerList) {
                action(layerList)
            }
        }

        fun withLayerMap(action: (MutableMap<String, LayerImageView>) -> Unit) {
            synchronized(layerMap) {
                action(layerMap)
            }
        }
    }
}
