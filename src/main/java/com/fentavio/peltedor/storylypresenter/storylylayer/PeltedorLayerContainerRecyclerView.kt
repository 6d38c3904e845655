/*
 * A horizontal pager shows one PeltedorLayerPresenter per story of an opened group item and routes
 * the host's listener lambdas only to the layer at the current index. setupGroupItem replaces the
 * stories list, and its observable delegate diffs the old and new lists into the inner adapter.
 * Setting peltedorCurrentIndex moves the listeners, scrolls and loads the story. The adapter's
 * attach hook loads stories for views laid out later, and its detach hook resets layers and strips
 * their listeners. The lateinit lambdas must be assigned before the first touch or index change,
 * because reading an unset lateinit throws.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.config.PeltedorConfig
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.data.managers.product.STRWishlistEventResult

import java.io.File
import java.util.Objects

import kotlin.properties.Delegates

import interaction.InteractionEvent
import localization.Localizer
import resources.ViewIds
import utils.getSafely

/**
 * The three constructor values are passed unchanged to every layer the adapter creates, with
 * analyticsManager as analyticsTracker and dataStore as renderConfig.
 */
internal class PeltedorLayerContainerRecyclerView(
    context: Context,
    private val peltedorConfig: PeltedorConfig,
    private val analyticsManager: AnalyticsTracker,
    private val dataStore: Localizer
) : RecyclerView(context) {

    /**
     * setCallbacks copies these lambdas onto the current layer, so all of them, and the nullable
     * wishlist one, are read whenever a layer becomes current.
     */
    internal lateinit var onUserActionClicked: (StoryData, String?, List<STRProductItem>?) -> Unit
    internal lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Boolean) -> Unit)?) -> Unit
    internal lateinit var onUserInteractionStarted: () -> Unit
    internal lateinit var onUserInteractionEnded: () -> Unit
    /**
     * setCallbacks does not copy this one; each new layer instead gets a ProductsRequestHandler
     * built from this view.
     */
    internal var onProductsRequested: ((PeltedorGroupItem?, GroupItemData?) -> Unit)? = null
    internal lateinit var onMetadataPartsReady: (List<Pair<Int, Float>>) -> Unit
    internal lateinit var onAllLayersAdded: (Int?) -> Unit
    internal lateinit var onAllLayersLoaded: () -> Unit
    internal lateinit var onLayerLoadFail: () -> Unit
    internal lateinit var onLayerLoadBegin: () -> Unit
    internal lateinit var onBufferStart: () -> Unit
    internal lateinit var onBufferEnd: () -> Unit
    internal lateinit var onNextClick: (Boolean) -> Unit
    internal lateinit var onSessionTimeUpdated: (Long) -> Unit
    internal lateinit var onCompleted: () -> Unit
    /**
     * This is not forwarded to layers; the touch listener calls it for every event that reaches
     * it.
     */
    internal lateinit var onUserTouchEvent: (MotionEvent) -> Unit
    internal var onWishlistUpdate: ((PeltedorEvent, STRProductItem?, ((STRProductItem) -> Unit)?, ((STRWishlistEventResult) -> Unit)?) -> Unit)? = null

    /**
     * It is set by setupGroupItem and handed to each layer when it is bound.
     */
    private var peltedorGroupItem: PeltedorGroupItem? = null

    // Every change of the list is dispatched to the adapter through DiffUtil
    var stories: List<GroupItemData> by Delegates.observable(arrayListOf()) { _, oldValue, newValue ->

        (adapter as PeltedorLayerContainerAdapter).let {
            // With detectMoves set to true, reordered stories arrive at the adapter as moves
            // rather than as removals and inserts.
            DiffUtil.calculateDiff(
                PeltedorContainerDiffUtil(oldValue, newValue, it),
                true
            ).dispatchUpdatesTo(it)
        }
    }

    /**
     * Lazy creation yields a single instance, which the index setter reassigns and resetPosition
     * clears.
     */
    private val linearLayoutManager by lazy {
        PeltedorLayerLinearLayoutManager(context)
    }

    /**
     * This is the backing value for peltedorCurrentIndex, so that getter never returns null and
     * starts at 0.
     */
    private var index: Int = 0

    internal fun setupGroupItem(openGroupItem: PeltedorGroupItem?) {
        this.peltedorGroupItem = openGroupItem
        // The stories are copied into a new list, and a null group or null stories gives an empty
        // list, which diffs into removal of every page.
        this.stories = openGroupItem?.stories?.toMutableList() ?: mutableListOf()
    }

    init {
        id = ViewIds.peltedorLayerContainer
        setBackgroundColor(Color.TRANSPARENT)
        setupTouchListener()
        setHasFixedSize(true)
        // With a cache size of 0, pages that scroll away are not held in the cached-view list.
        setItemViewCacheSize(0)
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        contentDescription = ""
        layoutManager = linearLayoutManager
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        adapter = PeltedorLayerContainerAdapter()
        // The config's layout direction decides which side the next page comes from.
        layoutDirection = peltedorConfig.layoutDirection.layoutDirection
    }

    /**
     * A null presenter is ignored. Exactly the fields cleared by clearCallbacks are set here, so
     * the two stay symmetric.
     */
    private fun setCallbacks(
        peltedorLayerPresenter: PeltedorLayerPresenter?
    ) {
        peltedorLayerPresenter ?: return
        peltedorLayerPresenter.onUserActionClicked = onUserActionClicked
        peltedorLayerPresenter.onUserReaction = onUserReaction
        peltedorLayerPresenter.onUserInteractionStarted = onUserInteractionStarted
        peltedorLayerPresenter.onUserInteractionEnded = onUserInteractionEnded
        peltedorLayerPresenter.onMetadataPartsReady = onMetadataPartsReady
        peltedorLayerPresenter.onAllLayersAdded = onAllLayersAdded
        peltedorLayerPresenter.onAllLayersLoaded = onAllLayersLoaded
        peltedorLayerPresenter.onLayerLoadFail = onLayerLoadFail
        peltedorLayerPresenter.onBufferStart = onBufferStart
        peltedorLayerPresenter.onBufferEnd = onBufferEnd
        peltedorLayerPresenter.onNextClick = onNextClick
        peltedorLayerPresenter.onSessionTimeUpdated = onSessionTimeUpdated
        peltedorLayerPresenter.onCompleted = onCompleted
        peltedorLayerPresenter.onLayerLoadBegin = onLayerLoadBegin
        peltedorLayerPresenter.onWishlistUpdate = onWishlistUpdate
    }

    /**
     * Nulling the listeners stops a layer that is no longer current or attached from reporting to
     * the host.
     */
    fun clearCallbacks(
        peltedorLayerPresenter: PeltedorLayerPresenter?
    ) {
        peltedorLayerPresenter ?: return
        peltedorLayerPresenter.onUserActionClicked = null
        peltedorLayerPresenter.onUserReaction = null
        peltedorLayerPresenter.onUserInteractionStarted = null
        peltedorLayerPresenter.onUserInteractionEnded = null
        peltedorLayerPresenter.onMetadataPartsReady = null
        peltedorLayerPresenter.onAllLayersAdded = null
        peltedorLayerPresenter.onAllLayersLoaded = null
        peltedorLayerPresenter.onLayerLoadFail = null
        peltedorLayerPresenter.onBufferStart = null
        peltedorLayerPresenter.onBufferEnd = null
        peltedorLayerPresenter.onNextClick = null
        peltedorLayerPresenter.onSessionTimeUpdated = null
        peltedorLayerPresenter.onCompleted = null
        peltedorLayerPresenter.onLayerLoadBegin = null
        peltedorLayerPresenter.onWishlistUpdate = null
    }

    /**
     * This and the next two getters return null when no laid-out view sits at the current index.
     */
    val currentSwipeActionLayerItem: StoryData?
        get() {
            return getLayerAt(peltedorCurrentIndex)?.currentSwipeActionLayerItem
        }

    val transparentLayersBitmap: Bitmap?
        get() {
            return getLayerAt(peltedorCurrentIndex)?.getTransparentLayersBitmap()
        }

    val videoFile: File?
        get() {
            return getLayerAt(peltedorCurrentIndex)?.getVideoFile()
        }

    /**
     * The event is passed to the RecyclerView's own handling first and then reported to the host.
     * Returning false leaves it unconsumed.
     */
    fun setupTouchListener() {
        setOnTouchListener { _, motionEvent ->
            onTouchEvent(motionEvent)
            onUserTouchEvent(motionEvent)
            false
        }
    }

    /**
     * Returns null for a null index or when no PeltedorLayerPresenter is found there.
     */
    fun getLayerAt(index: Int?): PeltedorLayerPresenter? {
        // A null index gives null without touching the layout manager.
        index ?: return null
        val lm = layoutManager
        if (lm is LinearLayoutManager) {
            // findViewByPosition finds only views that are laid out, so a position outside the
            // laid-out pages gives null.
            val view = lm.findViewByPosition(index)
            if (view is PeltedorLayerPresenter) {
                return view
            }
        }
        return null
    }

    internal var peltedorCurrentIndex: Int?
        get() = index
        set(value) {
            // A null assignment is ignored and leaves the current index unchanged.
            value ?: return
            // Callbacks leave the old layer before the index moves and are attached to the new one
            // last, so only the layer at the current index drives the listeners. A neighbour laid
            // out (and loaded) before it became current replays its outcome to them; one not yet
            // attached is set up when it is.
            clearCallbacks(getLayerAt(index))
            index = value
            layoutManager = linearLayoutManager
            scrollToPosition(value)
            setCallbacks(getLayerAt(value))
            // The story is loaded here only if the new position already has a laid-out layer.
            stories.getSafely(value)?.let { getLayerAt(value)?.loadStory(it) }
        }

    fun resetPosition() {
        // The index is reset at once. View removal and list clearing are posted to the main
        // looper, so until that runs, peltedorCurrentIndex reads 0 while the old pages remain.
        index = 0
        Handler(Looper.getMainLooper()).post {
            linearLayoutManager.removeAllViews()
            // Setting an empty list runs the diff, which removes every item from the adapter.
            stories = arrayListOf()
        }
    }

    /**
     * The adapter has one view type, its item count follows stories, and each page is a full-size
     * layer.
     */
    inner class PeltedorLayerContainerAdapter : Adapter<PeltedorLayerContainerAdapter.PeltedorLayerViewHolder>(), AdapterMarker {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PeltedorLayerViewHolder {

            return PeltedorLayerViewHolder(
                layer = PeltedorLayerPresenter(
                    context = Objects.requireNonNull(context),
                    config = peltedorConfig,
                    analyticsTracker = analyticsManager,
                    renderConfig = dataStore
                ).apply {
                    // Each layer gets its own ProductsRequestHandler that refers back to this
                    // container.
                    onProductsRequested = ProductsRequestHandler(this@PeltedorLayerContainerRecyclerView)
                    // The layer's layout params are built as ViewGroup.LayoutParams(MATCH_PARENT,
                    // MATCH_PARENT), so each page fills the pager.
                    layoutParams = ViewGroup.LayoutParams::class.java.getConstructor(
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                        .newInstance(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            )
        }

        override fun getItemCount(): Int {
            return stories.size
        }

        /**
         * Binding only hands over the group item; the story itself is loaded when the view is
         * attached.
         */
        override fun onBindViewHolder(holder: PeltedorLayerViewHolder, position: Int) {
            holder.layer.peltedorGroupItem = peltedorGroupItem
        }

        override fun onViewAttachedToWindow(holder: PeltedorLayerViewHolder) {
            super.onViewAttachedToWindow(holder)

            // Every attached layer loads its story, but only the one whose position equals the
            // current index receives the listeners.
            stories.getSafely(holder.bindingAdapterPosition)?.let {
                if (peltedorCurrentIndex == holder.bindingAdapterPosition) {
                    setCallbacks(holder.layer)
                }
                holder.layer.loadStory(it)
            }
        }

        override fun onViewDetachedFromWindow(holder: PeltedorLayerViewHolder) {
            super.onViewDetachedFromWindow(holder)
            // The layer is reset before its listeners are removed, so anything reset reports still
            // reaches the host if this layer was current.
            holder.layer.reset()
            clearCallbacks(holder.layer)
        }

        inner class PeltedorLayerViewHolder(val layer: PeltedorLayerPresenter) : ViewHolder(layer)
    }

    /**
     * The interface has no members; only the adapter implements it.
     */
    internal interface AdapterMarker

}
