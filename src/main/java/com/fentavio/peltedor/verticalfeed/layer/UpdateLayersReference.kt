/*
 * Builds one layer view per story data item and wires each view's callbacks to handlers that
 * report back to the shared LayerContainer. A call first hands every exited item to the
 * container's layer batch. Then, while layers are loading, it resets the two pending counters to
 * the number of incoming items. Each item's content type selects one branch, which constructs the
 * matching view from the container's context, config and other shared fields, registers it,
 * attaches handlers and finally binds the data. The container's currentState is read before each
 * item, so a load failure recorded by a handler stops the loop early.
 */
package com.fentavio.peltedor.verticalfeed.layer

import animation.AdLayerItem
import animation.AnimatedLayerItem
import animation.ControlLayerItem
import animation.ImageLayerItem
import animation.LayerItemData
import animation.OverlayLayerItem
import animation.ProductLayerItem
import animation.ProductListLayerItem
import animation.QuizLayerItem
import animation.StoryLayerContentItem
import animation.StoryLayerItemData
import animation.StoryLayerTagItem
import animation.StoryLayerTargetItem
import animation.TextLayerItem
import com.fentavio.peltedor.data.LayerItem2Data
import com.fentavio.peltedor.data.MediaLayerData
import com.fentavio.peltedor.data.PollLayerItem
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.storylypresenter.storylylayer.AdLayerView
import com.fentavio.peltedor.storylypresenter.storylylayer.ImageLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.LayerItem
import com.fentavio.peltedor.storylypresenter.storylylayer.LayerItem2
import com.fentavio.peltedor.storylypresenter.storylylayer.MediaLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.PollLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.ProductLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.QuizLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerContent
import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerItem
import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerOverlay
import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerTag
import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerTarget
import com.fentavio.peltedor.storylypresenter.storylylayer.AnimatedLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.ControlLayer
import com.fentavio.peltedor.storylypresenter.storylylayer.peltedorProductList.ProductListLayer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds only the container, and every handler created below is given this same container, so all
 * callbacks from one call read and write the same state and callback fields.
 */
internal class UpdateLayersReference(
    private val holder: LayerContainer,
) : (List<StoryData>, List<StoryData>) -> Unit {

    /**
     * data holds the items to build layers for and exitedItems the ones leaving; exited items are
     * always handled first, even when the loop below exits at its first item.
     */
    override fun invoke(data: List<StoryData>, exitedItems: List<StoryData>) {
        exitedItems.forEach {
            // Each exited item is wrapped with the container in a LayerBatchAction and passed to
            // withLayerMap; when layerBatch is null, the exited items are passed over with no
            // effect.
            holder.layerBatch?.withLayerMap(LayerBatchAction(it, holder))
        }

        // The counters are reset only while isLoadingLayers is true; otherwise they keep whatever
        // values they held.
        if (holder.isLoadingLayers) {
            // Both counters start from the full item count, including items that a branch below
            // may skip; for example, four items give 4 and 4. New AtomicInteger objects replace
            // the old ones rather than resetting them, and both are in place before the first
            // layer is built.
            holder.pendingBufferCount = AtomicInteger(data.size)
            holder.pendingLoadCount = AtomicInteger(data.size)
        }

        // Items are handled in list order; the when below has no else branch, so an item whose
        // content matches none of the listed types creates no layer and the loop moves on.
        data.forEach { defaultLayerItem ->
            // Stop creating the remaining layers once a layer has failed to load.
            if (holder.currentState == LayerContainer.LoadState.LoadFailed) {
                // EmptyBatchAction goes to the layer batch, if there is one, and then return
                // leaves invoke itself, because forEach is inline. For example, with items A, B
                // and C, if the state is LoadFailed by the time B is reached, neither B nor C gets
                // a layer.
                holder.layerBatch?.withLayerMap(EmptyBatchAction)
                return
            }
            // Branches are tried from top to bottom, and only the first matching type runs.
            when (defaultLayerItem.content) {
                is OverlayLayerItem -> {
                    val overlayLayerItem = StoryLayerOverlay(
                        holder.context,
                        holder.config,
                        holder.cacheProvider
                    )
                    // In every branch the view is registered with its data item before its
                    // callbacks are set, and bindLayer comes last, so whatever the layer raises
                    // once bound already has a handler attached.
                    holder.registerLayer(defaultLayerItem, overlayLayerItem)
                    overlayLayerItem.onUserActionClicked = UserActionClickHandler(holder)
                    overlayLayerItem.onUserReaction = UserReactionHandler(holder)
                    // Each onLayerLoad handler here and below is given the view it belongs to,
                    // while the reaction and click handlers get only the container.
                    overlayLayerItem.onLayerLoad = OverlayLayerShowHandler(holder, overlayLayerItem)
                    overlayLayerItem.bindLayer(defaultLayerItem)
                }

                is TextLayerItem -> {
                    // Text, animated, product, image, product list and control layers are built
                    // from context and config alone; the ad layer below takes only the context.
                    val textLayerItem = TextLayer(holder.context, holder.config)
                    holder.registerLayer(defaultLayerItem, textLayerItem)
                    textLayerItem.onUserActionClicked = UserActionClickDispatcher(holder)
                    textLayerItem.onUserReaction = UserReactionForwarder3(holder)
                    textLayerItem.onLayerLoad = BaseLayerRefreshHandler(holder, textLayerItem)
                    textLayerItem.bindLayer(defaultLayerItem)
                }

                is LayerItem2Data -> {
                    // Unlike the LayerItemData and MediaLayerData branches, this branch and the
                    // poll branch pass peltedorGroupItem as it is, even when null, so these items
                    // are never skipped for a missing group item.
                    val layerItem2 = LayerItem2(
                        holder.context,
                        holder.config,
                        holder.peltedorGroupItem
                    )
                    holder.registerLayer(defaultLayerItem, layerItem2)
                    layerItem2.onLayerLoad = LayerItem2LoadedHandler(holder, layerItem2)
                    layerItem2.bindLayer(defaultLayerItem)
                }

                is AnimatedLayerItem -> {
                    val animatedLayer = AnimatedLayer(holder.context, holder.config)
                    holder.registerLayer(defaultLayerItem, animatedLayer)
                    animatedLayer.onLayerLoad = AnimatedLayerLoadedHandler(holder, animatedLayer)
                    animatedLayer.onLayerLoadFail = AnimatedLayerLoadFailHandler(holder)
                    animatedLayer.onUserReaction = UserReactionForwarder(holder)
                    animatedLayer.bindLayer(defaultLayerItem)
                }

                is PollLayerItem -> {
                    val pollLayer = PollLayer(
                        holder.context,
                        holder.config,
                        holder.peltedorGroupItem,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, pollLayer)
                    pollLayer.onLayerLoad = PollLayerLoadedHandler(holder, pollLayer)
                    pollLayer.onImageReady = PollLayerImageReadyHandler(holder, pollLayer)
                    pollLayer.onLayerLoadFail = PollLayerLoadFailHandler(holder)
                    pollLayer.onUserActionClicked = PollLayerUserActionClickHandler(holder)
                    pollLayer.onUserReaction = PollLayerUserReactionHandler(holder)
                    // peltedorItem is set before bindLayer, so the poll layer has it when bound.
                    pollLayer.peltedorItem = holder.peltedorItem
                    pollLayer.bindLayer(defaultLayerItem)
                }

                is QuizLayerItem -> {
                    val quizLayer = QuizLayer(
                        holder.context,
                        holder.config,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, quizLayer)
                    quizLayer.onUserReaction = UserReactionBridge(holder)
                    // LayerLoadedHandler hands this same quizLayer back to updateLayerState when
                    // it loads.
                    quizLayer.onLayerLoad = LayerLoadedHandler(holder, quizLayer)
                    quizLayer.bindLayer(defaultLayerItem)
                }

                is StoryLayerContentItem -> {
                    val storyLayerContent = StoryLayerContent(
                        holder.context,
                        holder.config,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, storyLayerContent)
                    storyLayerContent.onLayerLoad = StoryLayerContentLoadedHandler(holder, storyLayerContent)
                    storyLayerContent.onUserReaction = UserReactionInvoker(holder)
                    storyLayerContent.bindLayer(defaultLayerItem)
                }

                is LayerItemData -> {
                    // Without a group item this layer can't be built, since the group's id is a
                    // constructor argument. return@forEach skips only this item, with nothing
                    // registered, and the loop continues; the item was still counted in the
                    // pending counters set above.
                    val peltedorGroupItem = holder.peltedorGroupItem ?: return@forEach
                    val storyLayerItem = LayerItem(
                        holder.context,
                        holder.peltedorItem,
                        peltedorGroupItem.id,
                        holder.config,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, storyLayerItem)
                    storyLayerItem.onLayerLoad = LayerItemLoadedHandler(holder, storyLayerItem)
                    storyLayerItem.onUserReaction = LayerItemUserReactionHandler(holder)
                    storyLayerItem.bindLayer(defaultLayerItem)
                }

                is StoryLayerItemData -> {
                    val storyLayerItem = StoryLayerItem(
                        holder.context,
                        holder.config,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, storyLayerItem)
                    // LayerLoadedCallback reports this storyLayerItem to updateLayerState on load,
                    // while the interaction start and end handlers only relay to the container's
                    // own optional callbacks.
                    storyLayerItem.onLayerLoad = LayerLoadedCallback(holder, storyLayerItem)
                    storyLayerItem.onUserReaction = UserReactionRelay(holder)
                    storyLayerItem.onUserInteractionStarted =
                        UserInteractionStartedHandler(holder)
                    storyLayerItem.onUserInteractionEnded =
                        UserInteractionEndedHandler(holder)
                    storyLayerItem.bindLayer(defaultLayerItem)
                }

                is ProductLayerItem -> {
                    val productLayerItem = ProductLayer(holder.context, holder.config)
                    holder.registerLayer(defaultLayerItem, productLayerItem)
                    productLayerItem.onLayerLoad = ProductLayerLoadedHandler(holder, productLayerItem)
                    productLayerItem.onUserReaction = ProductLayerUserReactionHandler(holder)
                    productLayerItem.onUserInteractionStarted =
                        ProductLayerInteractionStartedHandler(holder)
                    productLayerItem.onUserInteractionEnded = ProductLayerInteractionEndedHandler(holder)
                    // Among these branches, only the product layer gets a tap point handler.
                    productLayerItem.onUserTapPoint = UserTapPointHandler(holder)
                    productLayerItem.onUserActionClicked = ProductUserActionClickHandler(holder)
                    // As with the poll layer, peltedorItem is set before binding.
                    productLayerItem.peltedorItem = holder.peltedorItem
                    productLayerItem.bindLayer(defaultLayerItem)
                }

                is ImageLayerItem -> {
                    val imageLayer = ImageLayer(holder.context, holder.config)
                    holder.registerLayer(defaultLayerItem, imageLayer)
                    imageLayer.onLayerLoadFail = LayerLoadFailHandler2(holder)
                    imageLayer.onImageReady = LayerShowHandler(holder, imageLayer)

                    imageLayer.onUserReaction = UserReactionDispatcher(holder)
                    imageLayer.onUserActionClicked = UserActionClickForwarder(holder)
                    imageLayer.onLayerLoad =
                        ContentLayerHideHandler(holder, imageLayer)

                    imageLayer.bindLayer(defaultLayerItem)
                }

                is ProductListLayerItem -> {
                    val storyProductLayerItem = ProductListLayer(holder.context, holder.config)

                    // verticalFeed is switched on before registering and binding, so the product
                    // list is bound with that flag already set.
                    storyProductLayerItem.verticalFeed = true

                    holder.registerLayer(defaultLayerItem, storyProductLayerItem)
                    storyProductLayerItem.onLayerLoad =
                        ProductListLayerRefreshHandler(holder, storyProductLayerItem)
                    storyProductLayerItem.onLayerLoadFail = LayerLoadFailCallback(holder)
                    storyProductLayerItem.onUserReaction = UserReactionRelay2(holder)
                    storyProductLayerItem.onUserInteractionStarted =
                        UserInteractionStartedNotifier(holder)
                    storyProductLayerItem.onUserInteractionEnded = UserInteractionEndedNotifier(holder)
                    storyProductLayerItem.onUserActionClicked =
                        ProductActionClickHandler(
                            holder
                        )
                    // Only the product list layer forwards wishlist updates, through
                    // WishlistUpdateHandler.
                    storyProductLayerItem.onWishlistUpdate = WishlistUpdateHandler(holder)
                    storyProductLayerItem.bindLayer(defaultLayerItem)
                }

                is StoryLayerTagItem -> {
                    val storyLayerTag = StoryLayerTag(
                        holder.context,
                        holder.config,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, storyLayerTag)
                    storyLayerTag.onUserReaction = StoryLayerTagUserReactionHandler(holder)
                    storyLayerTag.onLayerLoad = StoryLayerTagLoadedHandler(holder, storyLayerTag)
                    storyLayerTag.bindLayer(defaultLayerItem)
                }

                is ControlLayerItem -> {
                    val controlLayer = ControlLayer(holder.context, holder.config)
                    holder.registerLayer(defaultLayerItem, controlLayer)
                    controlLayer.onUserInteractionStarted =
                        ControlLayerInteractionStartedHandler(holder)
                    controlLayer.onUserInteractionEnded = ControlLayerInteractionEndedHandler(holder)
                    controlLayer.onUserReaction = ControlLayerUserReactionHandler(holder)
                    controlLayer.onLayerLoad = ControlLayerRefreshHandler(holder, controlLayer)
                    // Only the control layer has an onExtractBackgroundBitmap callback to wire.
                    controlLayer.onExtractBackgroundBitmap = ControlLayerBitmapHandler(holder)
                    controlLayer.bindLayer(defaultLayerItem)
                }

                is MediaLayerData -> {
                    // The same rule as the LayerItemData branch applies: with no group item, this
                    // media item is skipped after being counted, but here the whole group item is
                    // passed rather than its id.
                    val peltedorGroupItem = holder.peltedorGroupItem ?: return@forEach
                    val mediaLayer = MediaLayer(
                        holder.context,
                        holder.peltedorItem,
                        peltedorGroupItem
                    )
                    holder.registerLayer(defaultLayerItem, mediaLayer)
                    mediaLayer.onLayerLoad = MediaLayerLoadedHandler(holder, mediaLayer)
                    mediaLayer.onLayerLoadFail = MediaLayerLoadFailHandler(holder)
                    // Only media layers report video readiness, buffering start and end, and
                    // session time updates, each through its own handler.
                    mediaLayer.onVideoReady = VideoReadyHandler(holder, mediaLayer)
                    mediaLayer.onBufferEnd = BufferEndHandler(holder)
                    mediaLayer.onBufferStart = BufferStartHandler(holder)
                    mediaLayer.onSessionTimeUpdated = SessionTimeHandler(holder)
                    mediaLayer.bindLayer(defaultLayerItem)
                }

                is AdLayerItem -> {
                    val adLayer = AdLayerView(holder.context)
                    holder.registerLayer(defaultLayerItem, adLayer)
                    // On load, LayerReadyHandler reports this adLayer to updateLayerState with
                    // isReady = false; the separate onAdReady callback has a handler of its own.
                    adLayer.onLayerLoad = LayerReadyHandler(holder, adLayer)
                    adLayer.onAdReady = AdLayerReadyHandler(holder, adLayer)
                    adLayer.onUserActionClicked = AdLayerClickRelay(holder)
                    adLayer.bindLayer(defaultLayerItem)
                }

                is StoryLayerTargetItem -> {
                    val storyLayerTarget = StoryLayerTarget(
                        holder.context,
                        holder.config,
                        holder.cacheProvider
                    )
                    holder.registerLayer(defaultLayerItem, storyLayerTarget)
                    storyLayerTarget.onLayerLoad = StoryLayerTargetLoadedHandler(holder, storyLayerTarget)
                    storyLayerTarget.onImageReady = StoryLayerTargetImageReadyHandler(
                        holder,
                        storyLayerTarget
                    )
                    storyLayerTarget.onUserReaction = UserReactionForwarder2(holder)
                    // LayerLoadFailHandler marks the container LoadFailed and calls its
                    // onLayerLoadFail; that state is what the check at the top of the loop reads
                    // to stop building further layers.
                    storyLayerTarget.onLayerLoadFail = LayerLoadFailHandler(holder)
                    storyLayerTarget.bindLayer(defaultLayerItem)
                }
            }
        }
    }
}
