/*
 * Hosts a horizontally paged list of story layers for one group item. The inner adapter builds one
 * LayerContainer per page, and every replacement of the stories list drives the adapter through a
 * DiffUtil pass. The host's callback fields are copied onto the layer at the current index and
 * cleared from layers that stop being current or that detach, so only the focused page reports
 * upward. Scroll state changes pause playback while dragging; once a settle ends, they move the
 * current index to the visible page, resume playback and report the new index.
 */
package com.fentavio.peltedor.verticalfeed.layer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.n_2
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.data.managers.product.STRWishlistEventResult
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import d8.Localizer
import app.image2.RecyclerSwipeListener
import app.image2.ViewUtils
import h5.ViewIds
import j9.HorizontalPagerParent
import jp.InteractionEvent
import peltedor.ui.fade.GestureCallback
import kotlin.properties.Delegates
import u8.LayoutDirectionUtils
import u8.ListUtils

/**
 * The suppression covers the setOnTouchListener call in onAttachedToWindow, whose handler does not
 * call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
internal class LayerContainerRecyclerView(
    context: Context,
    private val config: PeltedorVerticalFeedConfig,
    private val dataSource: Localizer,
) : RecyclerView(context) {

    /**
     * Set true on each touch that reaches handleUserTouch, and cleared when scrolling goes idle.
     */
    internal var isHorizontalScrollActive = false
    /**
     * Holds the previous scroll state so the IDLE branch can tell whether a settle has just
     * finished.
     */
    private var scrollState = SCROLL_STATE_IDLE
    private var currentIndex = 0

    /**
     * A null assignment is ignored, so the getter never returns null even though the type allows
     * it. The setter unwires the old page before storing the new index, then wires the page at the
     * new index.
     */
    internal var peltedorCurrentIndex: Int?
        get() = currentIndex
        set(index) {
            if (index == null) return
            clearCallbacks(getLayerAt(currentIndex))
            currentIndex = index
            layoutManager = linearLayoutManager
            attachCallbacks(getLayerAt(index))
            v1(index)
        }

    /**
     * Created once, on first access from init, and reused for every later reassignment.
     */
    private val linearLayoutManager by lazy {
        PeltedorLinearLayoutManager(this, context)
    }

    internal var peltedorGroupItem: PeltedorGroupItem? = null

    /**
     * Only assigning a new list triggers the diff; mutating the list in place does not. The diff
     * runs with move detection on. The adapter cast relies on init having set a
     * PeltedorGroupAdapter, and the initial value does not invoke this handler.
     */
    var stories: MutableList<GroupItemData> by Delegates.observable(mutableListOf()) { _, old, new ->
        val adapter = adapter as PeltedorGroupAdapter
        DiffUtil.calculateDiff(StoryDiffCallback(old, new, adapter), true).dispatchUpdatesTo(adapter)
    }

    // region callbacks
    internal lateinit var onDismissed : () -> Unit
    /**
     * setCallbacks does not forward this field; each layer gets a ProductsRequestedHandler built
     * from this view instead.
     */
    internal var onProductsRequested: ((PeltedorGroupItem, GroupItemData) -> Unit)? = null
    internal var onWishlistUpdate: ((PeltedorEvent, STRProductItem, (STRProductItem) -> Unit, (STRWishlistEventResult) -> Unit) -> Unit)? = null
    /**
     * setCallbacks reads every one of these lateinit callbacks, so they must all be assigned
     * before any layer is wired, or the read throws UninitializedPropertyAccessException.
     */
    internal lateinit var onMetadataPartsReady: (List<Pair<Int, Float>>) -> Unit
    internal lateinit var onUserTouchEvent: (MotionEvent) -> Unit
    /**
     * Passed to every LayerContainer the adapter creates, so it must be set before the first view
     * holder is built.
     */
    lateinit var peltedorTracker: AnalyticsTracker
    /**
     * onPause and onResume are invoked from onScrollStateChanged, and only when there are more
     * than one story.
     */
    internal lateinit var onPause: () -> Unit
    internal lateinit var onResume: () -> Unit
    internal lateinit var onCurrentIndexChanged: (Int) -> Unit
    internal lateinit var onUserReaction: (AnalyticsEvent, StoryData, StoryComponent, InteractionEvent, (Boolean) -> Unit) -> Unit
    internal lateinit var onUserActionClicked : (StoryData, String, List<STRProductItem>) -> Unit
    internal lateinit var onUserInteractionStarted: () -> Unit
    internal lateinit var onUserInteractionEnded: () -> Unit
    internal lateinit var onAllLayersAdded: (Int?) -> Unit
    internal lateinit var onAllLayersLoaded: () -> Unit
    internal lateinit var onLayerLoadFail: () -> Unit
    internal lateinit var onBufferStart: () -> Unit
    internal lateinit var onBufferEnd: () -> Unit
    internal lateinit var onCompleted: () -> Unit
    internal lateinit var onSessionTimeUpdated: (Long) -> Unit
    internal lateinit var onNextClick: (Boolean) -> Unit
    internal lateinit var onLayerLoadBegin: () -> Unit
    // endregion

    private fun resetStories() {
        linearLayoutManager.p1()
        // Assigning an empty list runs the diff, which removes every page from the adapter.
        stories = mutableListOf()
    }

    private fun attachCallbacks(layerContainer: LayerContainer?) {
        layerContainer?.setCallbacks()
    }

    /**
     * Nulls the same fifteen callbacks that setCallbacks assigns; a null container is ignored.
     */
    fun clearCallbacks(layerContainer: LayerContainer?) {
        layerContainer?.apply {
            onUserActionClicked = null
            onUserReaction = null
            onUserInteractionStarted = null
            onUserInteractionEnded = null
            onMetadataPartsReady = null
            onAllLayersAdded = null
            onAllLayersLoaded = null
            onLayerLoadFail = null
            onBufferStart = null
            onBufferEnd = null
            onNextClick = null
            onSessionTimeUpdated = null
            onCompleted = null
            onLayerLoadBegin = null
            onWishlistUpdate = null
        }
    }

    /**
     * Copies the host's current references, so a host callback reassigned later does not reach an
     * already wired layer until this runs again.
     */
    private fun LayerContainer.setCallbacks() {
        onUserActionClicked = this@LayerContainerRecyclerView.onUserActionClicked
        onUserReaction = this@LayerContainerRecyclerView.onUserReaction
        onUserInteractionStarted = this@LayerContainerRecyclerView.onUserInteractionStarted
        onUserInteractionEnded = this@LayerContainerRecyclerView.onUserInteractionEnded
        onMetadataPartsReady = this@LayerContainerRecyclerView.onMetadataPartsReady
        onAllLayersAdded = this@LayerContainerRecyclerView.onAllLayersAdded
        onAllLayersLoaded = this@LayerContainerRecyclerView.onAllLayersLoaded
        onLayerLoadFail = this@LayerContainerRecyclerView.onLayerLoadFail
        onBufferStart = this@LayerContainerRecyclerView.onBufferStart
        onBufferEnd = this@LayerContainerRecyclerView.onBufferEnd
        onNextClick = this@LayerContainerRecyclerView.onNextClick
        onSessionTimeUpdated = this@LayerContainerRecyclerView.onSessionTimeUpdated
        onCompleted = this@LayerContainerRecyclerView.onCompleted
        onLayerLoadBegin = this@LayerContainerRecyclerView.onLayerLoadBegin
        onWishlistUpdate = this@LayerContainerRecyclerView.onWishlistUpdate
    }

    /**
     * Returning false leaves the event unconsumed, so RecyclerView's own touch handling still
     * receives it.
     */
    private fun handleUserTouch(v: View, event: MotionEvent): Boolean {
        isHorizontalScrollActive = true
        onUserTouchEvent(event)
        return false
    }

    fun getLayerAt(index: Int?): LayerContainer? {
        // Returns null for a null index, for a layout manager that is not a LinearLayoutManager,
        // or for a view that is not a LayerContainer.
        return index?.let { (layoutManager as? LinearLayoutManager)?.H(it) as? LayerContainer }
    }

    fun pauseCurrentLayer() {
        getLayerAt(peltedorCurrentIndex)?.apply {
            // isInitialPending is cleared before the layers are paused and the metadata time is reset.
            isInitialPending = false
            pauseLayers()
        }
    }

    fun updateSessionTime(sessionTime: Long) {
        // The first argument is always 0L here; only the session time varies.
        getLayerAt(peltedorCurrentIndex)?.updateSessionTime(0L, sessionTime)
    }

    /**
     * The index is zeroed at once, but the list is emptied only on a later main-thread pass. Code
     * that runs in between still sees the old stories with index 0.
     */
    fun resetStoriesDeferred() {
        currentIndex = 0

        Handler(Looper.getMainLooper()).post {
            resetStories()
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)

        when (state) {
            // SETTLING returns before the final assignment, so the next IDLE can see that a settle
            // has just ended.
            SCROLL_STATE_SETTLING -> {
                scrollState = state
                return
            }

            // A group with a single story is never paused by a drag.
            SCROLL_STATE_DRAGGING -> if (stories.size > 1) {
                onPause()
            }

            SCROLL_STATE_IDLE -> {
                // Every child is passed to ViewUtils.cleanup whenever scrolling stops, whatever
                // the previous state was.
                children.forEach(ViewUtils::cleanup)

                // The horizontal scroll flag is kept only while the layout manager reports no position.
                val layoutManager = layoutManager as? LinearLayoutManager
                if (layoutManager?.b2() != RecyclerView.NO_POSITION) {
                    isHorizontalScrollActive = false
                }

                // Only an IDLE that follows SETTLING moves the current index; an IDLE directly
                // after DRAGGING leaves it unchanged.
                if (scrollState == SCROLL_STATE_SETTLING) {
                    // Right-to-left layouts use f2 and others use i2. A NO_POSITION result returns
                    // from the whole method, which skips the final assignment, so scrollState
                    // stays SETTLING.
                    val lastVisibleItemIndex = (layoutManager as? LinearLayoutManager)?.let {
                        (if (LayoutDirectionUtils.isRtl(this)) it.f2() else it.i2()).takeIf { index ->
                            index != RecyclerView.NO_POSITION
                        }
                    } ?: return

                    // The assignment goes through the setter, which moves the callbacks from the
                    // previous page to this one.
                    peltedorCurrentIndex = lastVisibleItemIndex

                    // Example: with stories [A, B, C] and a settle on index 2, the setter wires
                    // page 2, onResume fires because the size is 3, and onCurrentIndexChanged
                    // receives 2.
                    if (peltedorCurrentIndex != null && lastVisibleItemIndex == peltedorCurrentIndex) {
                        if (stories.size > 1) {
                            onResume()
                        }
                    } else {
                        peltedorCurrentIndex = lastVisibleItemIndex
                    }

                    peltedorCurrentIndex?.let(onCurrentIndexChanged)

                    isHorizontalScrollActive = false
                }
            }
        }
        // DRAGGING and IDLE reach this line; SETTLING never does.
        scrollState = state
    }

    init {
        id = ViewIds.layerContainerRecyclerView
        setBackgroundColor(Color.TRANSPARENT)
        setHasFixedSize(true)
        // No detached holders are kept in the view cache, so pages that scroll off are recycled
        // rather than kept bound.
        setItemViewCacheSize(0)
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = ""
        layoutManager = linearLayoutManager
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isHorizontalScrollActive = false
        // The adapter is set here, before any stories are assigned, which the cast in the stories
        // observer depends on.
        adapter = PeltedorGroupAdapter()
        n_2().b(this)
        // The configured direction decides whether the settle handler reads f2 or i2.
        layoutDirection = config.layoutDirection.layoutDirection
    }

    /**
     * If any ancestor is a HorizontalPagerParent, only the touch listener is installed. Otherwise
     * a RecyclerSwipeListener is built with a dismiss listener and gesture callback bound to this
     * view, and a new one is built on every attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var parent = parent
        while (parent is View) {
            if (parent is HorizontalPagerParent) {
                setOnTouchListener(::handleUserTouch)
                return
            }
            parent = parent.parent
        }

        RecyclerSwipeListener(this).apply {
            listener = SwipeDismissListener(this@LayerContainerRecyclerView)
            gestureCallback = GestureCallback(this@LayerContainerRecyclerView)
        }
    }

    fun setLayerVisibility(isVisible: Boolean) {
        // Only the current page is affected.
        getLayerAt(peltedorCurrentIndex)
            ?.setLayerVisibility(isVisible)
    }

    internal fun setupGroupItem(peltedorGroupItem: PeltedorGroupItem?) {
        this.peltedorGroupItem = peltedorGroupItem
        // A null group item, or one without stories, empties the list, which removes every page
        // through the observer.
        this.stories = peltedorGroupItem?.stories?.toMutableList() ?: mutableListOf()
    }

    inner class PeltedorGroupAdapter :
        Adapter<PeltedorGroupAdapter.GroupViewHolder>(),
        GroupAdapterContract {

        inner class GroupViewHolder(val layerView: LayerContainer) : ViewHolder(layerView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            return GroupViewHolder(
                LayerContainer(context, config, peltedorTracker, dataSource).apply {
                    onProductsRequested = ProductsRequestedHandler(this@LayerContainerRecyclerView)
                    layoutParams =
                        ViewGroup.LayoutParams::class.java
                            .getConstructor(Int::class.java, Int::class.java)
                            .newInstance(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            )
        }

        /**
         * Starts loading the story of the holder once its view is attached.
         */
        override fun onViewAttachedToWindow(holder: GroupViewHolder) {
            super.onViewAttachedToWindow(holder)
            // If the index from holder.n() is outside the stories list, nothing is wired or
            // loaded.
            val currentGroupItemData = ListUtils.getOrNull(stories, holder.n()) ?: return

            // Wiring here covers the case where the setter ran before this page existed:
            // getLayerAt then returned null, so no callbacks were attached at that time.
            if (peltedorCurrentIndex == holder.n()) {
                attachCallbacks(holder.layerView)
            }

            holder.layerView.startLoading(currentGroupItemData)
        }

        override fun onViewDetachedFromWindow(holder: GroupViewHolder) {
            super.onViewDetachedFromWindow(holder)
            // Reset and unwiring happen on every detach, so a page that scrolls back in loads
            // again through onViewAttachedToWindow.
            holder.layerView.reset()
            clearCallbacks(holder.layerView)
        }

        override fun getItemCount(): Int = stories.size

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            // Binding only passes the group item; loading is left to the attach callback, and
            // position is unused.
            holder.layerView.peltedorGroupItem = peltedorGroupItem
        }
    }

    /**
     * Declares no members; the adapter implements it as a marker type.
     */
    interface GroupAdapterContract
}
