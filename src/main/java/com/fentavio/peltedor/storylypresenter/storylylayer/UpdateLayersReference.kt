/*
 * Applies a layer diff to the presenter. Each removed StoryData goes to the presenter's layer
 * registry as a LayerUpdateEvent; then each added one gets a view chosen by the runtime type of
 * its content. Each view is built from the presenter's context and, for most types, its
 * imageProvider and renderConfig. The view is then registered with registerLayer, its event slots
 * get small callback objects that hold the presenter, and it receives its StoryData last. While
 * the presenter is loading, both pending counters are reset to the number of added items. A
 * LoadFailed state ends the loop after passing ValueReleaseAction to the registry's withLayerMap.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import animation.ActionContent
import animation.AdLayerItem
import animation.AnimatedContent
import animation.ColorContent
import animation.ControlContent
import animation.GifContent
import animation.ImageContent
import animation.ProductContent
import animation.ProductLayerContent
import animation.ProductListContent
import animation.StoryContent
import animation.TagContent
import animation.TargetContent
import animation.TimerContent
import com.fentavio.peltedor.data.MediaContent
import com.fentavio.peltedor.data.ShoppingContent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.WidgetContent
import com.fentavio.peltedor.storylypresenter.storylylayer.peltedorProductList.ProductListLayer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Called as a function of (added, removed); it holds only the presenter, so all the state it reads
 * and writes lives there.
 */
internal class UpdateLayersReference(private val presenter: PeltedorLayerPresenter) :
    (List<StoryData>, List<StoryData>) -> Unit {
    /**
     * All removed items are handled before any added view is built; an empty added list leaves
     * only this removal pass.
     */
    override fun invoke(added: List<StoryData>, removed: List<StoryData>) {
        removed.forEach {
            // A null layerRegistry makes this a no-op for that item, and the elvis return only
            // moves on to the next removed entry.
            presenter.layerRegistry?.withLayerMap(
                LayerUpdateEvent(
                    storyData = it, presenter = presenter
                )
            ) ?: return@forEach
        }
        // New AtomicIntegers replace any earlier counters instead of adding to them, and both
        // start at the full added.size, e.g. 3 added items give 3 and 3, whatever the branches
        // below end up building. When not loading, the counters keep their old values.
        if (presenter.isLoading) {
            presenter.pendingAddCount = AtomicInteger(added.size)
            presenter.pendingLoadCount = AtomicInteger(added.size)
        }
        // currentState is read again for each item, so a LoadFailed set at any point before an
        // item is reached stops the loop at that item.
        added.forEach { layer ->
            if (presenter.currentState != PeltedorLayerPresenter.LayerState.LoadFailed) {
                // Branches are matched in the order written, so content that matches more than one
                // type takes the first matching branch.
                when (layer.content) {
                    is ActionContent -> {
                        val view = ActionLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        // Every branch keeps the same order: create the view, registerLayer,
                        // assign its callbacks, and pass it the data last. The view is therefore
                        // registered and its slots filled before it gets its StoryData; keep this
                        // order in any new branch.
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onUserActionClicked = UserActionClickLambda(presenter)
                        view.onUserReaction = UserReactionLambda(presenter)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        view.update(layer)
                    }
                    is ImageContent -> {
                        val view = ImageLayer(
                            presenter.context, presenter.imageProvider
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoadFail = LoadFailedLambda(presenter)
                        view.onImageReady = ShowLayerLambda(presenter, view)
                        view.onUserReaction = UserReactionRelayLambda(presenter)
                        view.onUserActionClicked = UserActionClickLambda2(presenter)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        view.update(layer)
                    }
                    is ControlContent -> {
                        val view = ControlLayer(
                            context = this@UpdateLayersReference.presenter.context,
                            imageProvider = this@UpdateLayersReference.presenter.imageProvider
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onUserInteractionStarted = UserInteractionStartedCallback(presenter)
                        view.onUserInteractionEnded = UserInteractionEndedCallback(presenter)
                        view.onUserReaction = UserReactionForwarder(presenter)
                        view.onLayerLoad = LayerUpdateAction(presenter, view)
                        view.onExtractBackgroundBitmap = BackgroundBitmapLambda(presenter)
                        view.update(layer)
                    }
                    is ColorContent -> {
                        val view = ColorLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onUserReaction = UserReactionForwarderAlt(presenter)
                        // ReloadLayerCallback refreshes with the default animate value, whereas
                        // the ad branch's RefreshLayerCallback passes animate = false.
                        view.onLayerLoad = ReloadLayerCallback(presenter, view)
                        view.update(layer)
                    }
                    is GifContent -> {
                        val view = GifLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onUserActionClicked = UserActionForwardLambda(presenter)
                        view.onUserReaction = UserReactionLambda2(presenter)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        view.update(layer)
                    }
                    is TimerContent -> {
                        val view = TimerLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        view.onUserReaction = UserReactionNotifier(presenter)
                        view.update(layer)
                    }
                    is ShoppingContent -> {
                        // peltedorGroupItem is passed here even when null, unlike the media and
                        // product branches, which skip the entry in that case.
                        val view = DiscardChangesListener(
                            presenter.context,
                            presenter.imageProvider,
                            presenter.peltedorGroupItem,
                            presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LoadLayerNoAnimationAction(presenter, view)
                        view.onImageReady = ShowLayerLambda(presenter, view)
                        view.onLayerLoadFail = LoadFailedLambda(presenter)
                        view.onUserActionClicked = UserActionClickHandler(presenter)
                        view.onUserReaction = UserReactionDispatcher(presenter)
                        // peltedorItem is assigned before update(layer), like the callbacks.
                        view.peltedorItem = presenter.peltedorItem
                        view.update(layer)
                    }
                    is AnimatedContent -> {
                        val view = AnimatedLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        // This branch uses LayerLoadFailHandler; the target branch is the only one
                        // that uses LayerLoadFailCallback, which sets currentState to LoadFailed.
                        view.onLayerLoadFail = LayerLoadFailHandler(presenter)
                        view.onUserReaction = UserReactionRelay(presenter)
                        view.update(layer)
                    }
                    is WidgetContent -> {
                        val view = EditFlowBase(
                            presenter.context,
                            presenter.imageProvider,
                            presenter.peltedorGroupItem
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        // EditFlowBase receives peltedorGroupItem as it is, possibly null, and
                        // onLayerLoad is the only callback wired here.
                        view.onLayerLoad = LayerInvokeLambda(presenter, view)
                        view.update(layer)
                    }
                    is ProductLayerContent -> {
                        val view = ProductLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LoadLayerForItemAction(presenter, view)
                        view.onUserReaction = UserReactionForwarder3(presenter)
                        view.onUserInteractionStarted = InteractionStartedForwarder(presenter)
                        view.onUserInteractionEnded = InteractionEndedForwarder(presenter)
                        view.onUserTapPoint = UserInteractionStartedCallback(presenter)
                        view.onUserActionClicked = UserActionClickedCallback(presenter)
                        view.peltedorItem = presenter.peltedorItem
                        view.update(layer)
                    }
                    is MediaContent -> {
                        // This null check runs before anything is built or registered, so a
                        // skipped entry leaves no trace in the presenter.
                        val peltedorGroupItem = presenter.peltedorGroupItem ?: return@forEach
                        val view = MediaLayer(
                            context = presenter.context,
                            peltedorItem = presenter.peltedorItem,
                            peltedorGroupItem = peltedorGroupItem
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        view.onLayerLoadFail = LoadFailedLambda(presenter)
                        view.onVideoReady = ShowLayerLambda(presenter, view)
                        view.onBufferEnd = BufferEndCallback(presenter)
                        view.onBufferStart = BufferStartCallback(presenter)
                        view.onSessionTimeUpdated = SessionTimeUpdatedCallback(presenter)
                        view.update(layer)
                    }
                    is StoryContent -> {
                        val view = StoryLayerItem(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = ReloadLayerAction(presenter, view)
                        view.onUserReaction = UserReactionForwarder2(presenter)
                        // These callbacks read presenter.onUserInteractionStarted and
                        // onUserInteractionEnded only when they fire, so handlers set on the
                        // presenter after this call still receive the events.
                        view.onUserInteractionStarted = InteractionStartedCallback(presenter)
                        view.onUserInteractionEnded = InteractionEndedCallback(presenter)
                        view.update(layer)
                    }
                    is ProductContent -> {
                        val peltedorGroupItem =
                            this@UpdateLayersReference.presenter.peltedorGroupItem ?: return@forEach
                        // LayerItem needs only the group's groupId, so the group item is unwrapped
                        // first.
                        val view = LayerItem(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.peltedorItem,
                            peltedorGroupItem.groupId,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LayerRefreshAction(presenter, view)
                        view.onUserReaction = UserReactionLambda(presenter)
                        view.update(layer)
                    }
                    is ProductListContent -> {
                        val view = ProductListLayer(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = LoadLayerAction(presenter, view)
                        view.onLayerLoadFail = LoadFailedLambda(presenter)
                        view.onUserReaction = UserReactionForwarder(presenter)
                        // These are new callback instances for this view, but they all act on the
                        // same presenter as those of the story branch.
                        view.onUserInteractionStarted = InteractionStartedCallback(presenter)
                        view.onUserInteractionEnded = InteractionEndedCallback(presenter)
                        view.onUserActionClicked = UserActionClickedCallback(presenter)
                        view.onWishlistUpdate = WishlistUpdateForwarder(presenter)
                        view.update(layer)
                    }
                    is AdLayerItem -> {
                        // AdLayerView is built from the context alone, and it receives its data
                        // through bindLayer instead of update.
                        val view = AdLayerView(
                            this@UpdateLayersReference.presenter.context
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = RefreshLayerCallback(presenter, view)
                        view.onAdReady = LayerIndexLambda(presenter, view)
                        view.onUserActionClicked = UserActionRelayLambda(presenter)
                        view.bindLayer(layer)
                    }
                    is TargetContent -> {
                        val view = StoryLayerTarget(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onLayerLoad = HideLayerAction(presenter, view)
                        view.onImageReady = ShowLayerAction(presenter, view)
                        view.onUserReaction = UserReactionEmitter(presenter)
                        // A failure here sets currentState to LoadFailed, so every later added
                        // item goes to the else branch below.
                        view.onLayerLoadFail = LayerLoadFailCallback(presenter)
                        view.update(layer)
                    }
                    is TagContent -> {
                        val view = StoryLayerTag(
                            this@UpdateLayersReference.presenter.context,
                            this@UpdateLayersReference.presenter.imageProvider,
                            this@UpdateLayersReference.presenter.renderConfig
                        )
                        this@UpdateLayersReference.presenter.registerLayer(layer, view)
                        view.onUserReaction = UserReactionLambda(presenter)
                        view.onLayerLoad = RefreshLayerAction(presenter, view)
                        view.update(layer)
                    }
                    else -> Unit
                }
            } else {
                // Once the state is LoadFailed, the registry's layer map gets ValueReleaseAction
                // and invoke returns at once, whether or not layerRegistry is null, so the
                // remaining added items are never built.
                presenter.layerRegistry?.withLayerMap(ValueReleaseAction) ?: return
                return
            }
        }
    }
}
