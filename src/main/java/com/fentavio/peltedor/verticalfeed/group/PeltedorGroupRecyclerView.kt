/*
 * Shows story groups as full-screen pages in a RecyclerView, keeping one page selected and
 * playing. Assigning peltedorGroupItems runs the delegate's afterChange, which shifts
 * selectedGroupIndex past groups added in front of it and dispatches a DiffUtil result to the
 * inner adapter. The adapter builds a VerticalFeedGroupView for each page and wires it to this
 * view's callbacks. It stages the page's item on bind and hands it over on attach.
 * onScrollStateChanged pauses the selected page while dragging; once scrolling settles it moves
 * the selection, tracks a swipe event and plays the page.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import androidx.core.view.e1
import androidx.core.view.l0
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.n
import com.fentavio.peltedor.Story
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.StoryGroup
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.product.STRCart
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.data.managers.product.STRWishlistEventResult
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import ids.ViewIds
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import localization.Localizer
import utils.isLayoutRtl
import utils.safeGet
import views.onScrollIdle
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Every lateinit callback and peltedorTracker must be assigned before the adapter creates its first
 * page, because onCreateViewHolder reads them and an unset lateinit throws.
 */
internal class PeltedorGroupRecyclerView(
    context: Context,
    private val peltedorVerticalFeedConfig: PeltedorVerticalFeedConfig,
    private val storyProvider: Localizer
) : RecyclerView(context) {

    /**
     * Only assigning a new list runs afterChange; changing the current list in place, as
     * insertGroupAfter does, does not.
     */
    private val groupItemsDelegate =
        object : ObservableProperty<MutableList<PeltedorGroupItem>>(mutableListOf()) {
            override fun afterChange(
                property: KProperty<*>,
                oldValue: MutableList<PeltedorGroupItem>,
                newValue: MutableList<PeltedorGroupItem>
            ) {

                // Keeps the selection on the same group when groups are added in front of it
                val excludedAdBannerCount =
                    oldValue.withIndex()
                        .filter { groupItem ->
                            groupItem.index < selectedGroupIndex && groupItem.value.type == StoryGroupType.Ad
                        }
                        .size

                // Items whose id is absent from the old list count as added. Only additions move
                // the selection, so removed items leave selectedGroupIndex unchanged.
                val oldIds: List<Any?> = oldValue.map { it.id }
                val newItems: List<PeltedorGroupItem> =
                    newValue.filter { alteredGroupItem ->
                        alteredGroupItem.id !in oldIds
                    }
                newItems.forEach { addedGroupItem ->
                    val addedIndex = newValue.indexOfFirst { groupItem ->
                        groupItem.id == addedGroupItem.id
                    }
                    // Example: old [A, Ad, B, C] with C selected at 3 gives an ad count of 1. New
                    // [X, A, Ad, B, C] puts X at 0, which is at most 3 - 1 = 2, so the index
                    // becomes 4 and still points at C.
                    if (addedIndex <= selectedGroupIndex - excludedAdBannerCount) {
                        selectedGroupIndex += 1
                    }
                }

                // The cast throws if the adapter is null or is not a PeltedorGroupAdapter.
                val adapter = adapter as PeltedorGroupAdapter
                // Passing true as detectMoves makes DiffUtil report moved items as moves; the
                // callback also receives the adapter.
                val diffResult = DiffUtil.calculateDiff(
                    ReelsItemDiffCallback(
                        oldList = oldValue,
                        newList = newValue,
                        groupAdapter = adapter
                    ),
                    true
                )
                // ObservableProperty stores newValue before afterChange runs, so the adapter's
                // getItemCount already matches the dispatched updates.
                diffResult.dispatchUpdatesTo(adapter)

                // Posted so it runs after the current update. The size check uses the list as it
                // is at that later time, so the callback fires only for more than one group.
                Handler(Looper.getMainLooper()).post {
                    if (peltedorGroupItems.size > 1) {
                        onTutorialStart?.invoke()
                    }
                }
            }
        }
    var peltedorGroupItems by groupItemsDelegate
    /**
     * Lazy, so the selection setter assigns this same instance again after clearGroupsAsync has
     * set the layout manager to null.
     */
    private val linearLayoutManagerLazy: ReelsLinearLayoutManager by lazy { ReelsLinearLayoutManager(context) }

    init {
        id = ViewIds.groupRecycler
        setBackgroundColor(Color.TRANSPARENT)
        // Declares that adapter changes do not change the RecyclerView's own size.
        this.setHasFixedSize(true)
        // With no view cache, a page that leaves the screen is bound again before it returns, so
        // tempPeltedorGroupItem is refreshed each time.
        setItemViewCacheSize(0)
        // NO applies to this container only and does not hide its descendants from accessibility
        // services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = ""
        layoutManager = linearLayoutManager
        verticalScrollBarEnabled = false
        horizontalScrollBarEnabled = false
        // Set here, so the cast in afterChange holds unless another adapter is assigned later.
        adapter = PeltedorGroupAdapter()
        n().b(this)
        layoutDirection = peltedorVerticalFeedConfig.layoutDirection.layoutDirection

        // Window insets are handled only on API 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            l0.q0(this) { v, insets -> applyWindowInsets(v, insets) }
        }
    }

    internal interface GroupAdapterMarker

    /**
     * Inner, so it reads the outer list, cart and callbacks directly.
     */
    internal inner class PeltedorGroupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), GroupAdapterMarker {
        private val Int.recyclerViewItem: PeltedorGroupItem?
            get() = peltedorGroupItems.safeGet(this)

        inner class GroupViewHolder(val groupView: VerticalFeedGroupView) : RecyclerView.ViewHolder(groupView)

        /**
         * A page is created only after the lateinit callbacks and peltedorTracker are set, as the
         * class comment requires.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val groupView = VerticalFeedGroupView(
                parent.context, peltedorTracker,
                peltedorVerticalFeedConfig,
                storyProvider
            ).apply {
                layoutParams =
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )

                // onClosed and onDismissed are wrapped in lambdas that read the outer property at
                // call time. Reassigning either later therefore reaches pages that already exist.
                onClosed = {
                    this@PeltedorGroupRecyclerView.onClosed.invoke()
                }
                // Lets the page stop this RecyclerView's parents from intercepting touches while
                // its bottom sheet is dragged.
                onBottomSheetDrag = { isDragEnable ->
                    this@PeltedorGroupRecyclerView.requestDisallowInterceptTouchEvent(isDragEnable)
                }
                onDismissed = {
                    this@PeltedorGroupRecyclerView.onDismissed.invoke()
                }
                // These copy the current function references, so reassigning one of them later
                // reaches only pages created after that.
                onPeltedorActionClicked = this@PeltedorGroupRecyclerView.onPeltedorActionClicked
                onStoryLayerInteraction = this@PeltedorGroupRecyclerView.onStoryLayerInteraction
                onStoryConditionCheck = this@PeltedorGroupRecyclerView.onStoryConditionCheck
                onProductsRequested = this@PeltedorGroupRecyclerView.onProductsRequested
                onWishlistUpdate = this@PeltedorGroupRecyclerView.onWishlistUpdate
                onPeltedorGroupStart = this@PeltedorGroupRecyclerView.onPeltedorGroupStart
            }
            return GroupViewHolder(groupView)
        }

        override fun getItemCount(): Int {
            return peltedorGroupItems.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as GroupViewHolder).groupView.apply {
                // The item is only staged here and becomes peltedorGroupItem when the view
                // attaches.
                peltedorGroupItems = this@PeltedorGroupRecyclerView.peltedorGroupItems
                tempPeltedorGroupItem = position.recyclerViewItem
                // Pushed on every bind, so a recycled page gets the current cart.
                cart = this@PeltedorGroupRecyclerView.cart
            }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            super.onViewAttachedToWindow(holder)
            (holder as GroupViewHolder).run {
                groupView.run {
                    // Hands over the item staged in onBindViewHolder before setup runs.
                    peltedorGroupItem = tempPeltedorGroupItem
                    setup()
                }
            }
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            (holder as GroupViewHolder).run {
                groupView.run {
                    // Puts the removed stories back at their original positions
                    removedStories.forEach { (index, storyComponent) ->
                        if (index > peltedorGroupItem?.stories?.size ?: 0) {
                            // Example: with 3 stories left, a story removed at index 5 is
                            // appended, one at 3 also lands at the end through add(3, …), and one
                            // at 1 is inserted at 1. With no item the bound is 0 and the adds do
                            // nothing.
                            peltedorGroupItem?.stories?.add(storyComponent)
                        } else {
                            peltedorGroupItem?.stories?.add(index, storyComponent)
                        }
                    }
                    // Cleared after the restore so the stories are not added back twice on the
                    // next detach; reset runs only once the list is whole again.
                    removedStories.clear()
                    reset()
                }
            }
        }
    }
    private val linearLayoutManager: ReelsLinearLayoutManager
        get() = linearLayoutManagerLazy

    lateinit var peltedorTracker: AnalyticsTracker

    /**
     * Returns null for a null position or when the layout manager is not a LinearLayoutManager.
     * Otherwise the H result is kept only if it is a VerticalFeedGroupView.
     */
    fun getGroupViewAt(position: Int?): VerticalFeedGroupView? =
        position?.let {
            (layoutManager as? LinearLayoutManager)?.H(it) as? VerticalFeedGroupView
        }

    internal fun playSelectedGroup() {
        getGroupViewAt(selectedPeltedorGroupIndex)?.play()
    }

    /**
     * If group is not in the list, indexOf gives -1 and the new item goes to index 0.
     */
    internal fun insertGroupAfter(group: PeltedorGroupItem, itemToInsert: PeltedorGroupItem) {
        val newItemIndex = peltedorGroupItems.indexOf(group)+1
        // add changes the list in place, so afterChange does not run and selectedGroupIndex is not
        // shifted here. The adapter call is left to the posted block.
        peltedorGroupItems.add(newItemIndex,itemToInsert)

        Handler(Looper.getMainLooper()).post {
            adapter?.run {
                r(newItemIndex)
            }
        }
    }

    internal fun pauseSelectedGroup() {
        getGroupViewAt(selectedPeltedorGroupIndex)?.pause()
    }

    /**
     * Holds the previous state so IDLE can tell whether it follows SETTLING.
     */
    private var scrollState = SCROLL_STATE_IDLE
    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // SETTLING is only recorded; the work waits for the IDLE that follows it.
        if (state == SCROLL_STATE_SETTLING) {
            scrollState = state
            return
        }
        if (state == SCROLL_STATE_IDLE) {
            children.forEach { child: View ->
                onScrollIdle(child)
            }

            // A settle has just ended, so the page that came to rest may be a new selection.
            if (scrollState == SCROLL_STATE_SETTLING) {
                val itemPosition = (layoutManager as? LinearLayoutManager)?.run {
                    // Uses f2() in RTL layout and i2() otherwise. NO_POSITION becomes null and the
                    // method returns without playing.
                    val position = if (isLayoutRtl(this@PeltedorGroupRecyclerView)) {
                        f2()
                    } else {
                        i2()
                    }
                    if (position == RecyclerView.NO_POSITION) null else position
                } ?: return
                val selectedGroupView = getGroupViewAt(itemPosition)

                if (selectedPeltedorGroupIndex != itemPosition) {
                    // Fires before the checks below, so it runs even when one of them returns
                    // early and the selection stays unchanged.
                    onSwipe?.invoke()
                    val oldPosition = selectedPeltedorGroupIndex ?: return
                    val storyGroup = peltedorGroupItems.safeGet(oldPosition)
                        ?: return
                    val selectedPositionRecyclerViewItem = peltedorGroupItems.safeGet(itemPosition)
                        ?: return
                    val selectedStory =
                        selectedPositionRecyclerViewItem.stories.safeGet(selectedPositionRecyclerViewItem.startStoryIndex())
                            ?: return

                    // Example: moving from group 2 to group 3 tracks NextSwiped, and from 3 to 2
                    // PreviousSwiped. The event is tracked against the group being left and its
                    // currentStory.
                    val event = if (itemPosition > oldPosition) {
                        AnalyticsEvent.NextSwiped
                    } else {
                        AnalyticsEvent.PreviousSwiped
                    }

                    val targetGroupID = peltedorTracker.storyGroupIdOf(selectedPositionRecyclerViewItem)
                    val targetStoryID = peltedorTracker.storyIdOf(selectedStory)
                    peltedorTracker.trackEvent(
                        event = event,
                        storyGroupItem = storyGroup,
                        story = storyGroup.currentStory,
                        payload = buildJsonObject {
                            // Missing ids are written as JsonNull, so both target keys are always
                            // present in the payload.
                            put("target_story_group_id", targetGroupID ?: JsonNull)
                            put("target_story_id", targetStoryID ?: JsonNull)
                        }
                    )

                    // Goes through the setter, which deselects the old page and selects the new
                    // one.
                    selectedPeltedorGroupIndex = itemPosition
                } else {
                    // The settle ended on the same page, so that page is resumed and then played
                    // below.
                    selectedGroupView?.resume()
                }
                playSelectedGroup()
            } else {
                // IDLE without a preceding settle: with 5 groups, indexes 1 to 3 are resumed, but
                // 0 and 4 are not. The page is played in every case.
                val selectedGroupPosition = selectedPeltedorGroupIndex ?: return
                if (selectedGroupPosition > 0 && selectedGroupPosition < peltedorGroupItems.size - 1) {
                    resumeSelectedGroup()
                }
                playSelectedGroup()
            }
        } else if (state == SCROLL_STATE_DRAGGING) {
            // Dragging pauses the selected page and cancels its actionManager before another page
            // can settle.
            pauseSelectedGroup()
            getGroupViewAt(selectedPeltedorGroupIndex)?.actionManager?.cancel()
        }
        // Records DRAGGING or IDLE for the next call; the SETTLING branch has already returned.
        scrollState = state
    }

    /**
     * Posted to the main looper, so the clear runs after the current call returns.
     */
    internal fun clearGroupsAsync() {
        Handler(Looper.getMainLooper()).post {
            // The layout manager is dropped before the list is emptied. The
            // selectedPeltedorGroupIndex setter assigns it again.
            this.layoutManager = null
            peltedorGroupItems = mutableListOf()
        }
    }

    internal fun resumeSelectedGroup() {
        getGroupViewAt(selectedPeltedorGroupIndex)?.resume()
    }

    fun getState(): VerticalFeedGroupView.State? {
        return getGroupViewAt(selectedPeltedorGroupIndex)?.currentState
    }

    /**
     * afterChange also shifts this raw index without running the setter's page calls.
     */
    internal var selectedGroupIndex: Int = 0
    var selectedPeltedorGroupIndex: Int?
        get() = selectedGroupIndex
        set(value) {
            // Ignored for null or for any index where safeGet finds no group.
            if (value != null && peltedorGroupItems.safeGet(value) != null) {
                // Deselects before the index changes, because getGroupViewAt reads the current
                // selection.
                getGroupViewAt(selectedPeltedorGroupIndex)?.deselect()
                selectedGroupIndex = value
                // Assigned again because clearGroupsAsync may have set the layout manager to null.
                layoutManager = linearLayoutManager
                v1(value)
                // The cart is pushed before onPeltedorGroupShown and select() so the page already
                // has it.
                getGroupViewAt(selectedPeltedorGroupIndex)?.cart = cart
                // onPeltedorGroupShown is lateinit and is reached only when a page exists at the
                // new index.
                getGroupViewAt(selectedPeltedorGroupIndex)?.peltedorGroupItem?.run(onPeltedorGroupShown)
                getGroupViewAt(selectedPeltedorGroupIndex)?.select()
            }
        }
    /**
     * A new cart reaches the selected page at once; other pages get it when they are next bound.
     */
    var cart: STRCart? = null
        set(value) {
            field = value
            getGroupViewAt(selectedPeltedorGroupIndex)?.cart = field
        }
    /**
     * The nullable callbacks may stay unset. The lateinit ones must be set before the first page
     * is created or, for onPeltedorGroupShown, before a selection.
     */
    internal var onSwipe: (() -> Unit)? = null
    internal lateinit var onClosed: () -> Unit
    internal lateinit var onDismissed: () -> Unit
    lateinit var backgroundLayout: FrameLayout

    internal lateinit var onCompleted: () -> Unit
    internal lateinit var onStoryConditionCheck: ((GroupItemData) -> Boolean)
    internal var onProductsRequested: ((PeltedorGroupItem, GroupItemData) -> Unit)? = null
    internal lateinit var onStoryLayerInteraction: ((StoryGroup, Story, StoryComponent) -> Unit)
    internal lateinit var onPeltedorActionClicked: ((Story) -> Unit)
    internal lateinit var onPeltedorGroupShown: ((PeltedorGroupItem) -> Unit)
    internal var onPeltedorGroupStart: ((PeltedorGroupItem) -> Unit)? = null
    internal var onWishlistUpdate: ((PeltedorEvent, STRProductItem, ((STRProductItem) -> Unit)?, ((STRWishlistEventResult) -> Unit)?) -> Unit?)? = null
    internal var onTutorialStart: (() -> Unit)? = null

    companion object {
        /**
         * Pads the view with inset's a, b, c and d in setPadding's left, top, right, bottom order,
         * then returns e1.b.
         */
        private fun applyWindowInsets(
            v: View,
            insets: e1
        ): e1 {
            val inset = insets.f(
                e1.p.e() or
                        e1.p.a()
            )

            v.setPadding(
                inset.a,
                inset.b,
                inset.c,
                inset.d
            )

            return e1.b
        }
    }
}
