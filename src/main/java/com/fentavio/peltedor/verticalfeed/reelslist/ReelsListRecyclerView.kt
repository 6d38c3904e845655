/*
 * Shows story groups as a grid that lays out in one direction, with video previews and impression
 * tracking. New data enters through setPeltedorAdapterData, which waits while a layout is being
 * computed and otherwise hands the list to the adapter. The adapter diffs the new list against the
 * old one and keeps the scroll position. When a layout finishes or a scroll comes to rest, the
 * on-screen items are worked out from child positions. That list goes to the impression manager
 * and to the player, which picks the first visible group that has a video. pendingData is shared
 * by the setter, the layout callback and the adapter, and holds the latest list that was deferred.
 */
package com.fentavio.peltedor.verticalfeed.reelslist

import app.image2.LabelAccessibilityDelegate
import app.image2.ViewUtils2
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fentavio.peltedor.StoryGroupListOrientation
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.StoryGroupImpressionManager
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import kotlin.properties.Delegates
import localization.Localizer
import app.player.PlaybackController
import resources.ViewIds
import styling.StoryGroupItemView
import styling.StoryGroupListStyling
import util.LayoutDirectionUtils

/** @suppress */
@SuppressLint("ViewConstructor")
internal class ReelsListRecyclerView(
    context: Context,
    private val config: PeltedorVerticalFeedConfig,
    private val styling: StoryGroupListStyling,
    private val analyticsTracker: AnalyticsTracker,
    private val localizer: Localizer,
) : RecyclerView(context) {

    /**
     * Gets the tapped group and its index in the full list; the index is -1 when no entry has the
     * same id.
     */
    internal var onPeltedorGroupSelected: ((group: PeltedorGroupItem, index: Int) -> Unit)? = null
    /**
     * Holds the latest list that arrived mid-layout; each deferral overwrites it, so only the
     * newest list is applied later.
     */
    private var pendingData: List<PeltedorGroupItem?>? = null
    internal var onVisibilityCheck: (() -> Boolean)? = null
    internal var onBarViewed: (() -> Unit)? = null
    /**
     * With PREVENT_WHEN_EMPTY, a saved scroll state is restored only once the adapter has items.
     */
    private val storyGroupAdapter = StoryGroupAdapter().apply {
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }
    /**
     * Lazy, so the manager and its listener are built on first use, the first time impressions are
     * tracked.
     */
    private val impressionManager: StoryGroupImpressionManager by lazy {
        StoryGroupImpressionManager(analyticsTracker).apply {
            listener = StoryGroupImpressionListener(this@ReelsListRecyclerView)
        }
    }
    /**
     * Lazy, so the first call to pause, resume, release or selectItem builds and initializes the
     * player.
     */
    private val videoPlayer: PlaybackController by lazy {
        PlaybackController(context).apply {
            initPlayer()
            duration = null
            skipUnplayable = true
            onItemSelected = VideoPlayerItemListener(this@ReelsListRecyclerView, this)
            onPlayerEvent = VideoPlayerErrorListener(this@ReelsListRecyclerView)
            handlerProvider = VideoPlayerStateListener(this@ReelsListRecyclerView)
        }
    }

    /**
     * Orientation drives the layout params, scroll direction, padding and item spacing. In
     * horizontal mode the list fills the width and wraps its height; in vertical mode it fills the
     * height and wraps its width.
     */
    init {
        layoutParams = if (styling.layout.orientation == StoryGroupListOrientation.Horizontal) {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        } else {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        id = ViewIds.reelsList
        setBackgroundColor(Color.TRANSPARENT)
        setHasFixedSize(true)
        // GridLayoutManager with styling.layout.columnCount spans; the overrides hook video
        // selection and impression tracking into layout events.
        layoutManager = object : androidx.recyclerview.widget.GridLayoutManager(context, styling.layout.columnCount) {
            override fun canScrollVertically(): Boolean = false

            override fun onItemsMoved(recyclerView: RecyclerView, from: Int, to: Int, itemCount: Int) {
                super.onItemsMoved(recyclerView, from, to, itemCount)
                // Items that moved may change which visible group comes first with a video, so the
                // selection is checked again.
                videoPlayer.selectItem(
                    firstFocusableGroupItem = this@ReelsListRecyclerView.firstFocusableGroupItem,
                    visibleGroups = visiblePeltedorGroupItems
                )
            }

            override fun onLayoutCompleted(state: State?) {
                super.onLayoutCompleted(state)
                // Tracking and autoplay run only when the list is at rest, so a layout done during
                // a fling does not count impressions.
                if (this@ReelsListRecyclerView.scrollState == SCROLL_STATE_IDLE) {
                    trackImpressions()
                    // Picks a video only if none is playing, so a re-layout does not restart
                    // playback.
                    if (videoPlayer.currentItem == null) {
                        videoPlayer.selectItem(firstFocusableGroupItem, visiblePeltedorGroupItems)
                    }
                }
                // Replays a list that was deferred during layout; setPeltedorAdapterData defers it
                // again if a layout is still being computed.
                pendingData?.let {
                    pendingData = null
                    setPeltedorAdapterData(it)
                }
            }
        }.apply {
            orientation = if (styling.layout.orientation == StoryGroupListOrientation.Horizontal) {
                RecyclerView.HORIZONTAL
            } else {
                RecyclerView.VERTICAL
            }
        }
        addItemDecoration(StoryGroupItemDecoration())
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        adapter = storyGroupAdapter
        layoutDirection = config.layoutDirection.layoutDirection
        // clipToPadding false lets items scroll through the padding instead of being cut at its
        // edge.
        clipToPadding = false
        // setPadding takes left and right, so in RTL the start and end values trade sides to stay
        // on the logical edges.
        if (styling.layout.orientation == StoryGroupListOrientation.Horizontal) {
            if (LayoutDirectionUtils.isRtl(this)) {
                setPadding(styling.layout.paddingEnd, 0, styling.layout.paddingStart, 0)
            } else {
                setPadding(styling.layout.paddingStart, 0, styling.layout.paddingEnd, 0)
            }
        } else {
            setPadding(0, styling.layout.paddingTop, 0, styling.layout.paddingBottom)
        }
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only the move to SCROLL_STATE_IDLE matters; dragging and settling states are
                // ignored.
                if (newState != SCROLL_STATE_IDLE) return
                trackImpressions()
                videoPlayer.selectItem(firstFocusableGroupItem, visiblePeltedorGroupItems)
            }
        })
    }

    /**
     * Matches by id and returns the inner ReelsStoryGroupView, or null if the holder is not
     * attached or its view is of another type. A null group matches the first null placeholder
     * entry.
     */
    private fun findStoryGroupView(group: PeltedorGroupItem?): ReelsStoryGroupView? {
        return (this@ReelsListRecyclerView.findViewHolderForAdapterPosition(
            this@ReelsListRecyclerView.peltedorGroupItems.indexOfFirst { it?.id == group?.id }
        )?.itemView as? StoryGroupItemView)?.storyGroupView as? ReelsStoryGroupView
    }

    fun pause() {
        videoPlayer.pause()
    }

    fun release() {
        videoPlayer.release()
    }

    fun resume() {
        videoPlayer.resume()
    }

    fun trackImpressions() {
        impressionManager.track(visibleGroups = visiblePeltedorGroupItems)
        onBarViewed?.invoke()
    }

    /**
     * A child counts as visible only if some of it is on screen and overlaps this list's own
     * on-screen rect. Children without a bound position (NO_POSITION) are dropped. Positions
     * outside the item list are dropped by getOrNull, so null placeholders never appear.
     */
    private val visiblePeltedorGroupItems: List<PeltedorGroupItem>
        get() {
            val rootRect = Rect()
            this.getGlobalVisibleRect(rootRect)
            return (0 until this.childCount).mapNotNull { index ->
                this.getChildAt(index)?.let { child ->
                    val childRect = Rect()
                    if (child.getGlobalVisibleRect(childRect) && Rect.intersects(rootRect, childRect)) {
                        this.getChildAdapterPosition(child)
                    } else {
                        null
                    }
                }
            }.filterNot {
                it == RecyclerView.NO_POSITION
            }.mapNotNull {
                peltedorGroupItems.getOrNull(it)
            }
        }

    /**
     * Null when no visible group has a videoUrl, which leaves the player with nothing to focus.
     */
    internal val firstFocusableGroupItem: PeltedorGroupItem? get() {
        return visiblePeltedorGroupItems.firstOrNull { it.videoUrl != null }
    }

    internal val peltedorGroupItems get() = storyGroupAdapter.peltedorGroupItems

    // Marker interface implemented by the story group adapter
    interface StoryGroupAdapterMarker
    private inner class StoryGroupAdapter : RecyclerView.Adapter<StoryGroupAdapter.StoryGroupViewHolder>(),
        StoryGroupAdapterMarker {

        /**
         * Starts as MAX_SHIMMER_REPEAT_COUNT null entries, so four placeholder cells bind before
         * real data arrives. Setting this property runs the diff below.
         */
        internal var peltedorGroupItems: List<PeltedorGroupItem?> by Delegates.observable(
            initialValue = (0 until MAX_SHIMMER_REPEAT_COUNT).map { null },
            onChange = { _, oldList, newList ->
                if (areListsEqual(oldList, newList)) {
                    // An equal list needs no diff, but a pending list must still be flushed so it
                    // is not stuck.
                    pendingData?.let {
                        pendingData = null
                        this@ReelsListRecyclerView.setPeltedorAdapterData(it)
                    }
                    return@observable
                }
                val diffResult = DiffUtil.calculateDiff(
                    StoryGroupDiffCallback(oldList, newList, this),
                    true
                )
                val oldLayoutState = layoutManager?.onSaveInstanceState()
                diffResult.dispatchUpdatesTo(this)
                layoutManager?.onRestoreInstanceState(oldLayoutState)
            }
        )

        private fun onStoryGroupClicked(itemView: StoryGroupItemView) {
            val group = itemView.peltedorGroupItem ?: return
            analyticsTracker.track(
                event = AnalyticsEvent.Selected,
                group = group,
                item = group.itemsByIndex[group.selectedIndex()]
            )
            onPeltedorGroupSelected?.invoke(group, peltedorGroupItems.indexOfFirst { it?.id == group.id })
        }

        /**
         * Compares by position using areContentsTheSame, so the same items in a new order count as
         * different.
         */
        private fun areListsEqual(oldList: List<PeltedorGroupItem?>, newList: List<PeltedorGroupItem?>): Boolean {
            if (oldList.size != newList.size) return false
            for (i in oldList.indices) {
                if (!areContentsTheSame(oldList[i], newList[i])) return false
            }
            return true
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryGroupViewHolder {
            val itemView = StoryGroupItemView(
                context = parent.context,
                config = config,
                styling = styling
            ).apply {
                setOnClickListener { onStoryGroupClicked(itemView = this) }
                ViewUtils2.setAccessibilityDelegate(this, LabelAccessibilityDelegate(StoryGroupViewListener(this@StoryGroupAdapter)))
            }
            return StoryGroupViewHolder(itemView)
        }

        /**
         * Frees the recycled cell's video view and stops the player only if it is playing this
         * cell's group.
         */
        override fun onViewRecycled(holder: StoryGroupViewHolder) {
            super.onViewRecycled(holder)

            val storyGroupView = (holder.itemView as? StoryGroupItemView) ?: return
            (storyGroupView.storyGroupView as? ReelsStoryGroupView)?.release()
            storyGroupView.peltedorGroupItem?.let {
                videoPlayer.stopIfCurrent(it)
            }
        }

        /**
         * maxItemCount caps how many items show; for example a cap of 3 with 5 items gives 3, and
         * no cap gives 5.
         */
        override fun getItemCount(): Int {
            return config.maxItemCount?.let { minOf(it, peltedorGroupItems.size) } ?: peltedorGroupItems.size
        }

        override fun onBindViewHolder(holder: StoryGroupViewHolder, position: Int) {
            // group may be null for placeholder entries, and it is passed on unchanged to both
            // views.
            val group = peltedorGroupItems[position]
            val storyGroupView = holder.itemView as? StoryGroupItemView ?: return

            (storyGroupView.storyGroupView as? ReelsStoryGroupView)?.setPeltedorGroupItem(item = group)
            storyGroupView.peltedorGroupItem = group
        }

        /**
         * Two nulls are equal here. A null and a non-null item differ unless every compared field
         * of the non-null item is itself null.
         */
        private fun areContentsTheSame(old: PeltedorGroupItem?, new: PeltedorGroupItem?): Boolean {
            return old?.id == new?.id &&
                old?.isSelected == new?.isSelected &&
                old?.title == new?.title &&
                old?.iconUrl == new?.iconUrl &&
                old?.videoUrl == new?.videoUrl &&
                old?.thumbnail == new?.thumbnail &&
                old?.isSeen == new?.isSeen
        }

        inner class StoryGroupViewHolder(itemView: StoryGroupItemView) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * Splits the cross-axis gap among the `section` items of each group. For example, with section
     * 2 and a gap of 10, index 0 gets 0 before and 5 after, and index 1 gets 5 before and 0 after,
     * so each cell keeps the same size. Integer division can leave a remainder: with section 3 the
     * gap splits as 0/7, 3/4 and 6/0.
     */
    private inner class StoryGroupItemDecoration : ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val position = parent.getChildAdapterPosition(view)
            val section = config.bar.section
            val horizontalPadding = config.bar.horizontalPaddingBetweenItems
            val verticalPadding = config.bar.verticalPaddingBetweenItems
            val index = position % config.bar.section
            if (styling.layout.orientation == StoryGroupListOrientation.Horizontal) {
                outRect.top = index * verticalPadding / section // 0 - 5 - 10
                outRect.bottom = verticalPadding - (index + 1) * verticalPadding / section // 10 - 5 - 0
                // Every position from `section` onward gets the full gap along the main axis; the
                // first `section` positions get none.
                if (position >= section) {
                    if (LayoutDirectionUtils.isRtl(this@ReelsListRecyclerView)) outRect.left = horizontalPadding else outRect.right = horizontalPadding
                }
            } else {
                // In RTL the near and far shares swap sides, so the split follows the reading
                // direction.
                if (LayoutDirectionUtils.isRtl(this@ReelsListRecyclerView)) {
                    outRect.right = index * horizontalPadding / section // 0 - 5 - 10
                    outRect.left = horizontalPadding - (index + 1) * horizontalPadding / section // 10 - 5 - 0
                } else {
                    outRect.left = index * horizontalPadding / section // 0 - 5 - 10
                    outRect.right = horizontalPadding - (index + 1) * horizontalPadding / section // 10 - 5 - 0
                }
                if (position >= section) {
                    outRect.top = verticalPadding
                }
            }
        }
    }

    companion object {
        internal const val MAX_SHIMMER_REPEAT_COUNT = 4
    }

    /**
     * Adapter changes may not be sent while RecyclerView is computing a layout, so the list is
     * parked in pendingData and replayed from onLayoutCompleted.
     */
    internal fun setPeltedorAdapterData(newList: List<PeltedorGroupItem?>) {
        if (isComputingLayout) {
            pendingData = newList
            return
        }
        pendingData = null
        // Each non-null item goes through copy() before the list is assigned, which triggers the
        // diff in the adapter.
        storyGroupAdapter.peltedorGroupItems = newList.map { it?.copy() }
    }
}
