/*
 * Hosts a scrollable list of feed groups and opens a full-screen dialog that plays a chosen group.
 * Setting peltedorVerticalFeedInit starts a load through PeltedorDataManager. loadData and
 * updateData then push the results into the list, notify the listener on the main thread and
 * replay any parked open request. open resolves the group, item and play mode, and showPreview
 * builds the dialog, prepares ads and shows it either through PeltedorDialogFragment or as a plain
 * dialog. onPeltedorDismissed undoes this and refreshes seen state. Shared flags such as
 * isPeltedorPlaying, isInterrupted, waitingOpenRequest and previousRequestedOrientation tie these
 * steps together and decide which calls are allowed at each point.
 */
package com.fentavio.peltedor.verticalfeed.core

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.provider.FontRequest
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.fragment.app.FragmentActivity
import peltedor.adcache.AdCacheManager
import com.fentavio.peltedor.R
import com.fentavio.peltedor.Story
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.StoryGroup
import com.fentavio.peltedor.StoryGroupListOrientation
import com.fentavio.peltedor.ad.PeltedorAdViewProvider
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.analytics.VisibilityChecker
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.network.DataSource2
import com.fentavio.peltedor.data.managers.processing.DataKey
import com.fentavio.peltedor.data.managers.processing.RequestType
import com.fentavio.peltedor.data.managers.processing.PeltedorDataManager
import com.fentavio.peltedor.data.managers.product.STRCart
import com.fentavio.peltedor.data.managers.product.STRCartEventResult
import com.fentavio.peltedor.data.managers.product.STRCartItem
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.log.PeltedorLogger
import com.fentavio.peltedor.storylypresenter.PeltedorDialogFragment
import com.fentavio.peltedor.util.ScreenUtil
import com.fentavio.peltedor.verticalfeed.PeltedorVerticalFeedDialog
import com.fentavio.peltedor.verticalfeed.PeltedorVerticalFeedInit
import com.fentavio.peltedor.verticalfeed.VFPlayMode
import com.fentavio.peltedor.verticalfeed.listener.PeltedorVerticalFeedListener
import com.fentavio.peltedor.verticalfeed.listener.PeltedorVerticalFeedProductListener
import com.fentavio.peltedor.verticalfeed.reelslist.ReelsListRecyclerView
import extensions.getActivity
import feedsettings.VerticalFeedSettings
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import localization.Localizer
import mapping.VerticalFeedGroupMapper
import preferences.LoadCompletedEventPreferences
import preferences.OnScreenEventPreferences
import preferences.SeenStatePreferencesManager
import reels.ReelsData
import sizing.Size
import sizing.ViewSizeResolver
import java.lang.ref.WeakReference
import kotlin.properties.Delegates

/**
 * Subclasses supply the concrete view. All open paths go through the private open and then
 * showPreview. At most one dialog plays at a time, because isPeltedorPlaying blocks a second show
 * until dismissal clears it.
 */
@Keep
abstract class STRVerticalFeedView : FrameLayout {
    /**
     * Set only by updateOrientation when a group is picked while not in portrait. A portrait pick
     * clears it. onSaveInstanceState turns it into a group id so the group can be reopened after
     * the configuration change.
     */
    private var previousSelectedPeltedorGroupIndex: Int? = null
    /**
     * The Activity's requested orientation from before this view forced portrait. It is captured
     * on the first selection only and cleared by revertOrientation. It is also saved with the
     * instance state.
     */
    private var previousRequestedOrientation: Int? = null
    /**
     * true after pauseStory. While it is set, dismissal keeps reelsDialog and skips seen-state
     * marking and the ad reset, so resumeStory can show the same groups again. showPreview resets
     * it to false.
     */
    private var isInterrupted: Boolean = false
    /**
     * Holds only the newest open call that arrived before groups were available. loadData replays
     * it on the main thread.
     */
    private var waitingOpenRequest: OpenRequest? = null
    private var deepLinkPayload: Uri? = null

    /**
     * Each new init drops the cached dialog, so the next show builds one with the new config. A
     * load is fetched only for a non-blank id. The size is re-resolved in either case, for example
     * for a blank id that triggers no fetch.
     */
    var peltedorVerticalFeedInit: PeltedorVerticalFeedInit by Delegates.observable(PeltedorVerticalFeedInit("")) { _, _, newValue ->
        reelsDialog = null
        if (newValue.peltedorId.isNotBlank()) fetchData(
            requestType = RequestType.PeltedorData
        )
        resolveSize()
    }

    /**
     * While this is null, the reelsListRecyclerView getter returns null, so setupView adds no list
     * and group selection cannot happen.
     */
    internal var settings: VerticalFeedSettings? = null
    /**
     * Set in showPreview just before the dialog is shown and cleared in onPeltedorDismissed. open
     * rejects calls while it is true, and the external action view methods do nothing while it is
     * false.
     */
    private var isPeltedorPlaying = false
    /**
     * Created lazily by setupDialog on the first showPreview. It survives an interrupted dismissal
     * but is cleared by a normal one or by a new init.
     */
    internal var reelsDialog: PeltedorVerticalFeedDialog? = null
    /**
     * Only set when the Activity is a FragmentActivity. The plain dialog path leaves it null.
     */
    private var reelsDialogFragment: PeltedorDialogFragment? = null

    /**
     * Seen state is written here on normal dismissal, before a SeenStateUpdate request is issued.
     */
    private val seenStateSharedPreferencesManager: SeenStatePreferencesManager by lazy {
        SeenStatePreferencesManager(
            context
        )
    }

    /**
     * Persisted per peltedorId, so the on-screen event fires once across view instances.
     */
    private val onScreenEventSharedPreferences by lazy {
        OnScreenEventPreferences(
            context
        )
    }

    /**
     * Persisted per request type and peltedorId. See trackLoadCompletedEvent.
     */
    private val loadCompletedEventSharedPreferences by lazy {
        LoadCompletedEventPreferences(
            context
        )
    }

    /**
     * Receives this view, so tracked events are tied to this feed instance.
     */
    internal val reelsTracker: AnalyticsTracker by lazy {
        AnalyticsTracker(context, this)
    }

    /**
     * The single source of groups, products, cart and seen-state requests. The private open reads
     * its data store directly.
     */
    internal val reelsDataManager: PeltedorDataManager by lazy {
        PeltedorDataManager(context, this)
    }

    internal val localizationManager by lazy {
        Localizer(context)
    }

    /**
     * Held weakly and refreshed in the constructor and in setupView. showPreview returns early
     * when it has been cleared.
     */
    var activity: WeakReference<Activity>? = null

    /**
     * Its flags isHeightUpdated and isWidthUpdated decide which dimensions setupView may
     * overwrite.
     */
    private val sizeResolver: ViewSizeResolver by lazy {
        ViewSizeResolver().apply { sizeResolverContract = VerticalFeedSettingsApplier(view = this@STRVerticalFeedView) }
    }

    /**
     * Started and stopped with window attachment. Focus changes are forwarded to it only when no
     * dialog is playing.
     */
    internal val visibilityChecker: VisibilityChecker by lazy {
        VisibilityChecker().apply {
            visibleRectProviderContract = VisibleRectProvider(
                this@STRVerticalFeedView,
                context
            )
            pageRefresherContract = ReelsListRefresher(this@STRVerticalFeedView)
        }
    }

    /**
     * Backing field for the lazily built list. Only the getter below and setupView assign it.
     */
    internal var _reelsListRecyclerView: ReelsListRecyclerView? by Delegates.observable<ReelsListRecyclerView?>(null) { _, _, _ -> }
        private set

    fun getPeltedorVerticalFeedAdViewProvider(): PeltedorAdViewProvider? {
        return peltedorVerticalFeedAdViewProvider
    }

    /**
     * prepare is called on every show, onGroupShown is called from the dialog, and reset is called
     * on a non-interrupted dismissal.
     */
    private val adViewManager: AdCacheManager by lazy {
        AdCacheManager(
            adViewRegistrar = AdViewRegistrar(view = this),
            themeAdapter = ThemeAdapter(view = this)
        )
    }

    fun getPeltedorVerticalFeedListener(): PeltedorVerticalFeedListener? {
        return peltedorVerticalFeedListener
    }

    fun setPeltedorVerticalFeedListener(value: PeltedorVerticalFeedListener?) {
        peltedorVerticalFeedListener = value
    }

    fun getPeltedorVerticalFeedProductListener(): PeltedorVerticalFeedProductListener? {
        return peltedorVerticalFeedProductListener
    }

    fun setPeltedorVerticalFeedProductListener(value: PeltedorVerticalFeedProductListener?) {
        peltedorVerticalFeedProductListener = value
    }

    private var peltedorVerticalFeedListener: PeltedorVerticalFeedListener? = null
    private var peltedorVerticalFeedProductListener: PeltedorVerticalFeedProductListener? = null

    private var peltedorVerticalFeedAdViewProvider: PeltedorAdViewProvider? = null

    fun setPeltedorVerticalFeedAdViewProvider(value: PeltedorAdViewProvider?) {
        peltedorVerticalFeedAdViewProvider = value
    }

    /**
     * Builds the list once, on the first read after settings exist, and caches it in
     * _reelsListRecyclerView from inside apply. Later reads return the cached instance until
     * setupView clears it.
     */
    private val reelsListRecyclerView: ReelsListRecyclerView?
        get() {
            val settings = settings ?: return null
            return _reelsListRecyclerView ?: ReelsListRecyclerView(
                context = context,
                config = peltedorVerticalFeedInit.config,
                settings = settings,
                reelsTracker = reelsTracker,
                localizationManager = localizationManager
            ).apply {
                // A tap always requests portrait. The preview opens at once only when the device
                // is already in portrait and nothing is playing. In landscape, updateOrientation
                // records the index instead, and the group is reopened from saved state after
                // rotation.
                onPeltedorGroupSelected = { _: PeltedorGroupItem, index: Int ->
                    updateOrientation(index)
                    if (this@STRVerticalFeedView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && !isPeltedorPlaying) {
                        previousSelectedPeltedorGroupIndex = null
                        showPreview(index)
                    }
                }
                // Lets the list trigger a visibility pass after it scrolls or lays out.
                onVisibilityCheck = { visibilityChecker.checkVisibility() }
                onBarViewed = { reelsDataManager.trackBarViewed() }
                _reelsListRecyclerView = this
            }
        }

    /**
     * Disables motion event splitting, so a multi-touch gesture is not divided between child
     * views. EmojiCompat is set up before any list exists.
     */
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle) {
        ScreenUtil.initialize(context)
        setMotionEventSplittingEnabled(false)
        activity = WeakReference(context.getActivity())
        setupEmojiCompat()
    }

    /**
     * EmojiCompat.get throws IllegalStateException when EmojiCompat has not been initialized. The
     * catch then initializes it with a downloadable font request, so the setup runs once per
     * process rather than once per view.
     */
    private fun setupEmojiCompat() {
        try {
            EmojiCompat.get().e()
        } catch (ise: IllegalStateException) {
            FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs
            ).let {
                EmojiCompat.init(
                    FontRequestEmojiCompatConfig(context, it)
                        .d(true)
                        .registerInitCallback(object : EmojiCompat.InitCallback() {})
                )
            }
        }
    }

    /**
     * Rebuilds the list with the current settings while keeping its items. The old items are
     * copied first, with an empty list becoming four null entries. Then the old view is removed
     * and the cache cleared, so the getter creates a fresh list. That list gets insets, size and
     * the copied items. If there was no previous list, it starts with an empty list.
     */
    internal fun setupView() {
        val currentReelsListRecyclerView = reelsListRecyclerView
        val existingList: List<PeltedorGroupItem?>? = currentReelsListRecyclerView?.peltedorGroupItems
            ?.mapNotNull { it?.copyGroup() }?.ifEmpty { List(4) { null } }
        // Clean view
        currentReelsListRecyclerView?.let { removeView(it) }
        _reelsListRecyclerView = null

        // Create view again if necessary
        reelsListRecyclerView?.let { reelsListRecyclerView ->
            val settings = settings ?: return@let
            (reelsListRecyclerView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                // A horizontal list gets vertical insets (top and bottom), and a vertical list
                // gets horizontal insets (start and end).
                when (settings.groupStyle.orientation) {
                    StoryGroupListOrientation.Horizontal -> {
                        topMargin = settings.groupStyle.topInset
                        bottomMargin = settings.groupStyle.bottomInset
                    }

                    StoryGroupListOrientation.Vertical -> {
                        marginStart = settings.groupStyle.leadingInset
                        marginEnd = settings.groupStyle.trailingInset
                    }
                }
            }
            // These are the host view's own layout params. A dimension is overwritten only when
            // the size resolver marked it updated. For example, explicit dimensions of 320.7 by
            // 120 give a width of 320 and a height of 120. Without dimensions, only the cross axis
            // becomes WRAP_CONTENT.
            layoutParams?.apply {
                settings.dimensions?.size?.let { size ->
                    if (sizeResolver.isHeightUpdated) {
                        height = size.height.toInt()
                    }
                    if (sizeResolver.isWidthUpdated) {
                        width = size.width.toInt()
                    }
                } ?: run {
                    if (settings.groupStyle.orientation == StoryGroupListOrientation.Horizontal && sizeResolver.isHeightUpdated) {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    if (settings.groupStyle.orientation == StoryGroupListOrientation.Vertical && sizeResolver.isWidthUpdated) {
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }
            }?.let { layoutParams = it }
            addView(reelsListRecyclerView)

            // An explicit content description on the host wins. Otherwise the packaged default
            // string is used.
            reelsListRecyclerView.contentDescription = contentDescription ?: resources.getString(R.string.stry_reels_list_description)
            activity = WeakReference(context.getActivity())
            reelsListRecyclerView.setPeltedorAdapterData(existingList ?: emptyList())
        }
    }

    /**
     * Tracking happens first, on the calling thread. The listener callback and the replay of a
     * parked open are posted to the main thread. The replay calls the private open again, which
     * parks the request once more if the data store still has no groups.
     */
    internal fun loadData(
        peltedorGroupItems: List<PeltedorGroupItem>,
        requestType: RequestType,
        responseDataSource: DataSource2,
        trackingStartTime: Long
    ) {
        trackOnScreenEvent()

        trackLoadCompletedEvent(
            responseDataSource = responseDataSource,
            trackingStartTime = trackingStartTime,
            requestType = requestType
        )

        // Groups are converted before posting, so the listener receives a snapshot taken at load
        // time.
        val storyGroups = peltedorGroupItems.map { it.toStoryGroup() }
        Handler(Looper.getMainLooper()).post {
            peltedorVerticalFeedListener?.verticalFeedLoaded(
                this,
                storyGroups.map { VerticalFeedGroupMapper.mapGroup(peltedorGroup = it) },
                responseDataSource.toPeltedorDataSource()
            )

            waitingOpenRequest?.let { openRequest ->
                open(
                    storyGroupId = openRequest.storyGroupId,
                    storyId = openRequest.storyId,
                    play = openRequest.play,
                    internalCall = openRequest.internalCall
                )
            }
        }

        // The product fallback runs only after a PeltedorData load that left products pending. Its
        // result goes to the product listener on the main thread.
        if (reelsDataManager.pendingProducts().isNotEmpty() && requestType == RequestType.PeltedorData) {
            fetchData(
                requestType = RequestType.ProductFallbackUpdate,
                onComplete = {
                    val updatedProducts = reelsDataManager.pendingProducts()
                    Handler(Looper.getMainLooper()).post {
                        peltedorVerticalFeedProductListener?.verticalFeedHydration(
                            this,
                            updatedProducts
                        )
                    }
                }
            )
        }
    }

    /**
     * A full PeltedorData reload. When it completes, loadData may also trigger the product
     * fallback.
     */
    fun refresh() {
        fetchData(requestType = RequestType.PeltedorData)
    }

    /**
     * onStart is passed straight to the data manager. After the request completes, a call on the
     * list is posted to this view's queue and onComplete runs next.
     */
    private fun fetchData(
        requestType: RequestType,
        onStart: (() -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        reelsDataManager.requestData(requestType, onStart) {
            post { reelsListRecyclerView?.v1(0) }
            onComplete?.invoke()
        }
    }

    /**
     * The list always receives the new items. An open dialog merges new groups into its own order
     * only for a ConditionalDataUpdate in Default mode. Groups already in the dialog are kept even
     * if the new data lacks them.
     */
    internal fun updateData(
        data: ReelsData?,
        requestType: RequestType
    ) {
        // When data is null or has no groups, the adapter gets four null entries instead of an
        // empty list.
        val peltedorGroupItems = data?.groupItems?.ifEmpty { null } ?: emptyList<PeltedorGroupItem?>().ifEmpty { List(4) { null } }

        Handler(Looper.getMainLooper()).post {
            // The style is set before the adapter data, so rebound items see the new style.
            peltedorVerticalFeedInit.config.peltedorStyle = data?.peltedorStyle
            reelsListRecyclerView?.setPeltedorAdapterData(peltedorGroupItems)
            reelsDialog?.let { rDialog ->
                if (rDialog.isShowing) {
                    val playMode = rDialog.playMode ?: VFPlayMode.Default
                    if (requestType == RequestType.ConditionalDataUpdate && playMode == VFPlayMode.Default) {
                        // Only groups whose ids are not already in the dialog count as new.
                        val newPeltedorGroups = peltedorGroupItems.filterNotNull().filter { newPeltedorGroup ->
                            rDialog.currentGroups().none { it.groupId == newPeltedorGroup.groupId }
                        }
                        val shownPeltedorGroups =
                            rDialog.currentGroups().withIndex().filter { it.value.isShown }
                        val notShownGroups = rDialog.currentGroups().filter { !it.isShown }.toMutableList()
                        // Example: the dialog holds A (shown), B and C (shown), and new group D
                        // has position 0. The not-shown list [B] becomes [D, B]. Re-inserting the
                        // shown groups at their old indices gives [A, D, B] and then [A, D, C, B].
                        // Positions past the end append.
                        newPeltedorGroups.forEach { currentPeltedorGroup ->
                            currentPeltedorGroup.position?.let {
                                if (it < notShownGroups.size) {
                                    notShownGroups.add(it, currentPeltedorGroup)
                                } else {
                                    notShownGroups.add(currentPeltedorGroup)
                                }
                            } ?: run {
                                notShownGroups.add(currentPeltedorGroup)
                            }
                        }
                        shownPeltedorGroups.forEach { shownPeltedorGroup ->
                            if (shownPeltedorGroup.index < notShownGroups.size) {
                                notShownGroups.add(
                                    shownPeltedorGroup.index,
                                    shownPeltedorGroup.value
                                )
                            } else {
                                notShownGroups.add(shownPeltedorGroup.value)
                            }
                        }
                        rDialog.updateGroups(notShownGroups)
                    }
                }
            }
        }
    }

    /**
     * Tracked at most once per peltedorId, persisted in preferences across instances.
     */
    private fun trackOnScreenEvent() {
        // The flag is written before tracking, so a failing track call does not cause a retry.
        if (!onScreenEventSharedPreferences.isTracked(peltedorGroupId = peltedorVerticalFeedInit.peltedorId)) {
            onScreenEventSharedPreferences.setTracked(peltedorGroupId = peltedorVerticalFeedInit.peltedorId)
            reelsTracker.track(analyticsEventType = AnalyticsEvent.OnScreen)
        }
    }

    /**
     * updateProducts runs as onStart, so the products are in the manager before the request
     * begins.
     */
    fun hydrateProducts(products: List<STRProductItem>) {
        fetchData(
            requestType = RequestType.ProductDataUpdate,
            onStart = {
                reelsDataManager.updateProducts(products)
            }
        )
    }

    fun hydrateWishlist(products: List<STRProductItem>) {
        reelsDataManager.hydrateWishlist(wishlistProducts = products)
    }

    private fun onStoryShowFailed(errorMessage: String) {
        peltedorVerticalFeedListener?.verticalFeedShowFailed(
            peltedor = this,
            errorMessage = errorMessage
        )
    }

    /**
     * Order matters. List playback resumes first. Seen state, the SeenStateUpdate request and the
     * ad reset happen only for a real close. The fragment is then dismissed and the orientation
     * restored, and isPeltedorPlaying clears before the listener hears about the dismissal. An
     * interrupted dialog is kept for resumeStory.
     */
    private fun onPeltedorDismissed() {
        reelsListRecyclerView?.resumePlayback()

        if (!isInterrupted) {
            seenStateSharedPreferencesManager.markSeen(
                storyGroups = reelsDialog?.currentGroups()
                    ?: emptyList()
            )
            reelsDataManager.requestData(RequestType.SeenStateUpdate)
            adViewManager.reset()
        }
        reelsDialogFragment?.dismissAllFragments()
        reelsDialogFragment = null
        revertOrientation()
        isPeltedorPlaying = false
        peltedorVerticalFeedListener?.verticalFeedDismissed(peltedor = this)

        if (!isInterrupted) {
            reelsDialog = null
            reelsDataManager.setActiveDialog(null)
        }
    }

    /**
     * Converts internal event, group, item and component types into the public mapped types before
     * calling the listener. Null inputs stay null.
     */
    internal fun onVerticalFeedEvent(
        event: PeltedorEvent,
        storyGroup: StoryGroup?,
        story: Story?,
        storyComponent: StoryComponent?
    ) {
        peltedorVerticalFeedListener?.verticalFeedEvent(
            peltedor = this,
            event = VerticalFeedGroupMapper.mapEvent(peltedorEvent = event),
            storyGroup = storyGroup?.let { VerticalFeedGroupMapper.mapGroup(peltedorGroup = it) },
            story = story?.let { VerticalFeedGroupMapper.mapItem(story = it) },
            storyComponent = storyComponent?.let { VerticalFeedGroupMapper.mapComponent(peltedorComponent = it) }
        )
    }

    internal fun onVerticalFeedProductEvent(
        event: PeltedorEvent,
        onSuccess: ((STRCart?) -> Unit)?,
        onFail: ((STRCartEventResult) -> Unit)?,
        cart: STRCart?,
        currentlyChangedProduct: STRCartItem?
    ) {
        // Cart-changing events go to verticalFeedUpdateCartEvent with a success callback. That
        // callback first stores a non-null returned cart through updateCart and then calls the
        // caller's onSuccess. Every other event only notifies verticalFeedEvent.
        when (event) {
            PeltedorEvent.StoryProductUpdated,
            PeltedorEvent.StoryProductAdded,
            PeltedorEvent.StoryProductRemoved -> {
                peltedorVerticalFeedProductListener?.verticalFeedUpdateCartEvent(
                    this,
                    VerticalFeedGroupMapper.mapEvent(peltedorEvent = event),
                    cart,
                    currentlyChangedProduct,
                    { newCart ->
                        if (newCart != null) {
                            updateCart(newCart)
                        }
                        onSuccess?.invoke(newCart)
                    },
                    onFail
                )
            }
            else -> {
                peltedorVerticalFeedProductListener?.verticalFeedEvent(
                    this,
                    VerticalFeedGroupMapper.mapEvent(peltedorEvent = event)
                )
            }
        }
    }

    private fun showPreviewOnDismiss(
        listener: () -> Unit
    ): DialogInterface.OnDismissListener {
        return DialogInterface.OnDismissListener {
            listener.invoke()
        }
    }

    fun updateCart(
        cart: STRCart
    ) {
        reelsDataManager.updateCart(cart = cart)
    }

    /**
     * Prefers the Activity as the dialog context and falls back to the view's context when the
     * reference is empty. The dialog starts from the current cart and is kept in sync by assigning
     * onCartUpdated, which replaces any earlier callback.
     */
    private fun setupDialog() {
        val tmpContext = activity?.get() ?: context
        reelsDialog = PeltedorVerticalFeedDialog(
            context = tmpContext,
            style = R.style.stry_vertical_feed_dialog,
            reelsTracker = reelsTracker,
            config = peltedorVerticalFeedInit.config,
            localizationManager = localizationManager,
            externalAdCallback = { adViewManager.onGroupShown(it) },
            actionListener = {
                peltedorVerticalFeedListener?.verticalFeedActionClicked(
                    this,
                    VerticalFeedGroupMapper.mapItem(it)
                )
            },
            customPayloadListener = { storyGroup: StoryGroup, story: Story, storyComponent: StoryComponent ->
                peltedorVerticalFeedListener?.verticalFeedUserInteracted(
                    this,
                    VerticalFeedGroupMapper.mapGroup(storyGroup),
                    VerticalFeedGroupMapper.mapItem(story),
                    VerticalFeedGroupMapper.mapComponent(peltedorComponent = storyComponent)
                )
                reelsDataManager.onUserInteracted(
                    pollPrizeInfoWrapper = storyComponent,
                    reels = reelsDialog?.currentGroups()
                )
            },
            onUpdateWishlist = { peltedorEvent, storyProduct, onSuccess, onFail ->
                peltedorVerticalFeedProductListener?.verticalFeedUpdateWishlistEvent(
                    this,
                    storyProduct,
                    VerticalFeedGroupMapper.mapEvent(peltedorEvent = peltedorEvent),
                    onSuccess = InteractionEvent(this, onSuccess),
                    onFailure = onFail
                )
            },
            onAddToCart = reelsDataManager::addProductToCart,
            onUpdateWishlistInternal = reelsDataManager::updateProductToWishlist
        ).apply {
            cart = reelsDataManager.currentCart()
            reelsDataManager.productManager().cartManager.cartState().onCartUpdated = { updatedCart ->
                cart = updatedCart
            }
        }
    }

    /**
     * Restores the orientation only if one was captured. The stored value is cleared in every
     * case, so the next selection captures afresh.
     */
    private fun revertOrientation() {
        previousRequestedOrientation?.let {
            activity?.get()?.requestedOrientation = it
        }
        previousRequestedOrientation = null
    }

    private fun showPreviewOnShow(
        listener: () -> Unit
    ): DialogInterface.OnShowListener {
        return DialogInterface.OnShowListener {
            listener.invoke()
        }
    }

    private fun trackLoadCompletedEvent(
        responseDataSource: DataSource2,
        trackingStartTime: Long,
        requestType: RequestType
    ) {
        // Tracked once per request type and peltedorId. p_d is the elapsed milliseconds since
        // trackingStartTime, for example 1,250 when the load took 1.25 s.
        if (!loadCompletedEventSharedPreferences.isTracked(
                requestType = requestType,
                peltedorGroupId = peltedorVerticalFeedInit.peltedorId
            )
        ) {
            // Marked as tracked before the payload is built and sent.
            loadCompletedEventSharedPreferences.setTracked(
                trackingStartTime = trackingStartTime,
                requestType = requestType,
                peltedorGroupId = peltedorVerticalFeedInit.peltedorId
            )
            val loadCompletedEventPayload = buildJsonObject {
                put("d_s", responseDataSource.value)
                put("r_t", requestType.name)
                put("p_d", System.currentTimeMillis() - trackingStartTime)
            }

            reelsTracker.track(
                analyticsEventType = AnalyticsEvent.LoadCompleted,
                customPayload = loadCompletedEventPayload
            )
        }
    }

    /**
     * Applies only to an existing or creatable list. With no settings there is no list and the
     * call does nothing.
     */
    fun setPeltedorContentDescription(
        contentDescription: String
    ) {
        reelsListRecyclerView?.contentDescription = contentDescription
    }

    /**
     * Always returns true, because the real work is posted to the main thread. Failures are
     * reported later through verticalFeedShowFailed.
     */
    @JvmOverloads
    fun open(
        storyGroupId: String,
        storyId: String? = null,
        play: VFPlayMode = VFPlayMode.Default
    ): Boolean {
        Handler(Looper.getMainLooper()).post {
            open(
                storyGroupId = storyGroupId,
                storyId = storyId,
                play = play,
                internalCall = false
            )
        }
        return true
    }

    /**
     * Reads the query values g (group), s (item) and play. A missing g returns false at once. A
     * missing play value is passed as "default". For example, ?g=abc&s=xyz opens group abc at item
     * xyz. This calls the public open, which posts again, so the request passes through the main
     * queue twice.
     */
    fun open(payload: Uri): Boolean {
        val uri = UrlQuerySanitizer(payload.toString())
        val peltedorId = uri.getValue("g") ?: return false
        val vfItemId = uri.getValue("s")
        val playParam = uri.getValue("play")
        val play = VFPlayMode.getFromValue(playParam ?: "default")
        deepLinkPayload = payload
        Handler(Looper.getMainLooper()).post {
            open(
                storyGroupId = peltedorId,
                storyId = vfItemId,
                play = play
            )
        }
        return true
    }

    /**
     * Opens the given feed group and item, or keeps the request until the feed data is loaded.
     *
     * @param storyGroupId Unique ID of a feed group.
     * @param storyId Unique ID of a feed item inside the group.
     * @param play Feed playback mode.
     *
     * @return false if the feed cannot be shown.
     */
    private fun open(
        storyGroupId: String,
        storyId: String?,
        play: VFPlayMode,
        internalCall: Boolean
    ): Boolean {
        var allPeltedorGroups: List<PeltedorGroupItem>? =
            reelsDataManager.dataStore.read(DataKey.GroupItems)
        // Until a peltedorId is set and groups are in the data store, the request is parked and
        // true is returned. loadData replays it after the next load, and only the latest parked
        // request is kept.
        if (peltedorVerticalFeedInit.peltedorId.isBlank() ||
            allPeltedorGroups == null
        ) {
            waitingOpenRequest = OpenRequest(
                storyGroupId = storyGroupId,
                storyId = storyId,
                play = play,
                internalCall = internalCall
            )
            return true
        }

        waitingOpenRequest = null
        // Groups were loaded but the list is empty, so the request fails rather than parks.
        if (allPeltedorGroups.isEmpty()) {
            onStoryShowFailed("Vertical feed cannot be played due to empty data")
            return false
        }
        if (this.isPeltedorPlaying) {
            onStoryShowFailed("Vertical feed is already showing")
            return false
        }

        // The group index is its position in the full data-store list.
        var (index, selectedGroup) = (allPeltedorGroups.withIndex()
            .find { it.value.groupId == storyGroupId } ?: run {
            onStoryShowFailed("Vertical feed cannot be played due to invalid/inactive vertical feed group")
            return false
        })

        // The item index counts active items only. For example, with items [x inactive, y active,
        // z active], item z gets index 1.
        var (storyIndex, selectedStory) = (selectedGroup.items.filter { it.isActive }
            .withIndex().find { it.value.itemId == storyId } ?: run {
            // A named item that is missing or inactive fails, and so does Feed mode without a
            // match, since it needs one specific item.
            if (storyId != null || play == VFPlayMode.Feed) {
                onStoryShowFailed("Vertical feed cannot be played due to invalid/inactive vertical feed item")
                return false
            }
            // With no item id, the first active unseen item is used with its index among active
            // items. If every item is seen, the first active item is used at index 0. If no item
            // is active, the request fails.
            return@run selectedGroup.items.filter { it.isActive }.withIndex()
                .find { it.value.isSeen.not() } ?: selectedGroup.items.filter { it.isActive }.firstOrNull()
                ?.let { IndexedValue(0, it) } ?: run {
                onStoryShowFailed("Vertical feed cannot be played due to invalid/inactive vertical feed item")
                return false
            }
        })

        // FeedGroup plays only the selected group, starting at the item. Feed cuts the group down
        // to that one item. Default keeps all groups and starts the selected one at the item. Any
        // other mode opens the full list at its first group.
        when (play) {
            VFPlayMode.FeedGroup -> {
                selectedGroup.startIndex = storyIndex
                index = 0
                allPeltedorGroups = listOf(selectedGroup)
            }
            VFPlayMode.Feed -> {
                selectedGroup.replaceItems(mutableListOf(selectedStory))
                index = 0
                selectedGroup.startIndex = 0
                allPeltedorGroups = listOf(selectedGroup)
            }
            VFPlayMode.Default -> {
                selectedGroup.startIndex = storyIndex
            }
            else -> {
                index = 0
            }
        }

        // The parked request is cleared once the groups are available, whether or not the show
        // succeeds.
        waitingOpenRequest = null
        showPreview(
            index = index,
            peltedorGroupItems = allPeltedorGroups,
            playMode = play
        )
        return true
    }

    /**
     * Closes without marking an interruption, so dismissal runs the full seen-state and cleanup
     * path.
     */
    fun closeStory(animationResId: Int? = null) {
        reelsDialog?.close(false, animationResId)
    }

    fun pauseStory(animationResId: Int? = null) {
        // Must be set before close, so the dismissal callback sees it and keeps the dialog.
        isInterrupted = true
        reelsDialog?.close(true, animationResId)
    }

    /**
     * Has no effect unless pauseStory ran before. The reshow is posted and skipped if something is
     * already playing. isPaused=true reuses the dialog's current groups instead of preparing new
     * ones.
     */
    fun resumeStory(animationResId: Int? = null) {
        if (isInterrupted) {
            isInterrupted = false
            reelsDialog?.let {
                Handler(Looper.getMainLooper()).post {
                    if (!isPeltedorPlaying) {
                        it.groupRecyclerView().selectedPeltedorGroupIndex?.let { index ->
                            showPreview(index = index, animationResId = animationResId, isPaused = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a non-fragment Activity, since reelsDialogFragment is only set on that
     * path.
     */
    fun dismissExternalFragment() {
        if (activity?.get() is FragmentActivity) {
            reelsDialogFragment?.dismissLatestFragment()
        }
    }

    fun dismissAllExternalFragment() {
        if (activity?.get() is FragmentActivity) {
            reelsDialogFragment?.dismissAllFragments()
        }
    }

    /**
     * Attaches only one external view at a time and only while playing. It pauses group playback
     * and the selected group's action manager, then adds the view filling the content container
     * (-1 is MATCH_PARENT).
     */
    fun showExternalActionView(externalActionView: View) {
        if (isPeltedorPlaying) {
            reelsDialog?.let { dialog ->
                if (dialog.externalActionView == null) {
                    dialog.externalActionView = externalActionView
                    dialog.groupRecyclerView().pausePlayback()
                    val groupRecyclerView = dialog.groupRecyclerView()
                    groupRecyclerView.groupViewAt(groupRecyclerView.selectedPeltedorGroupIndex)?.actionManager?.pause()
                    dialog.binding.contentContainer.addView(externalActionView, -1, -1)
                }
            }
        }
    }

    /**
     * Reverses showExternalActionView. The view is removed before playback resumes, and the field
     * is cleared last, so a new external view can be attached.
     */
    fun dismissExternalActionView() {
        if (isPeltedorPlaying) {
            reelsDialog?.let { dialog ->
                dialog.externalActionView?.let { actionView ->
                    dialog.binding.contentContainer.removeView(actionView)
                    dialog.resumeAfterExternalView()
                    dialog.externalActionView = null
                }
            }
        }
    }

    /**
     * List playback is paused before any checks, so it stays paused even when the method returns
     * early. Groups come from prepareGroups unless the call is a resume. Ads are prepared, the
     * animation is chosen, and the Activity state is checked before showing.
     */
    private fun showPreview(
        index: Int,
        peltedorGroupItems: List<PeltedorGroupItem>? = null,
        playMode: VFPlayMode? = null,
        animationResId: Int? = null,
        isPaused: Boolean = false
    ) {
        reelsListRecyclerView?.pausePlayback()
        isInterrupted = false
        // -1 is rejected as an index, and the current stack is dumped to the log.
        if (index == -1) {
            PeltedorLogger.error("Invalid index to show story.")
            Thread.dumpStack()
            return
        }
        if (reelsDialog == null) {
            setupDialog()
        }

        // A fresh show prepares groups from the given list, or from the list's non-null items. A
        // resume reuses the dialog's own groups.
        val selectedPeltedorGroups = if (!isPaused) {
            goToStory(
                peltedorGroupItems = peltedorGroupItems
                    ?: reelsListRecyclerView?.peltedorGroupItems?.filterNotNull()
                    ?: emptyList(),
                index = index
            )
        } else {
            reelsDialog?.currentGroups()
                ?: reelsListRecyclerView?.peltedorGroupItems?.filterNotNull()
                ?: emptyList()
        }
        adViewManager.prepare(
            vfConfig = reelsDataManager.reelsData.current()?.vfConfig,
            peltedorGroups = selectedPeltedorGroups,
            selectedPeltedorGroupIndex = index
        )

        // A caller-supplied animation wins. Otherwise the default dialog animation is applied.
        animationResId?.let {
            reelsDialog?.window?.setWindowAnimations(it)
        } ?: reelsDialog?.window?.setWindowAnimations(R.style.stry_vertical_feed_dialog_animation)

        // If the Activity is gone, the method returns after dialog setup and ad preparation but
        // before isPeltedorPlaying is set, so a later open is not blocked.
        val activity = activity?.get()
        if (activity == null) {
            PeltedorLogger.warn("WeakReference does not hold an Activity")
            return
        }
        if (activity.isDestroyed || activity.isFinishing) {
            PeltedorLogger.error(
                "Activity states are isDestroyed:${activity.isDestroyed} isFinishing:${activity.isFinishing}"
            )
            revertOrientation()
            return
        }
        // Set before showing so a second open fails with "already showing" until
        // onPeltedorDismissed clears it.
        isPeltedorPlaying = true
        // Fragment path. The start callback fills the dialog and selects the group, then
        // unregisters itself, so a later fragment restart does not reselect. Fragment dismissal
        // routes to onPeltedorDismissed.
        if (activity is FragmentActivity) {
            val peltedorDialogFragment = PeltedorDialogFragment()
            peltedorDialogFragment.setInternalPeltedorDialog(
                WeakReference(reelsDialog)
            )
            peltedorDialogFragment.setInternalRootView(
                WeakReference(reelsDialog?.binding?.root)
            )
            peltedorDialogFragment.setOnFragmentStart {
                peltedorVerticalFeedListener?.verticalFeedShown(this)
                reelsDialog?.updateGroups(selectedPeltedorGroups.toMutableList())
                reelsDialog?.playMode = playMode
                reelsDialog?.selectGroup(index)
                peltedorDialogFragment.setOnFragmentStart(null)
            }
            peltedorDialogFragment.setOnFragmentDismiss {
                onPeltedorDismissed()
            }
            peltedorDialogFragment.show(activity.k0().q(), "PeltedorDialogFragment")
            reelsDialogFragment = peltedorDialogFragment
        } else {
            // Plain dialog path. The show and dismiss listeners each clear themselves after
            // running, so a reused dialog does not fire old callbacks.
            reelsDialog?.setOnShowListener(
                showPreviewOnShow {
                    peltedorVerticalFeedListener?.verticalFeedShown(this)
                    reelsDialog?.updateGroups(selectedPeltedorGroups.toMutableList())
                    reelsDialog?.let {
                        it.playMode = playMode
                        it.selectGroup(index)
                    }
                    reelsDialog?.setOnShowListener(null)
                }
            )
            reelsDialog?.setOnDismissListener(
                showPreviewOnDismiss {
                    onPeltedorDismissed()
                    reelsDialog?.setOnDismissListener(null)
                }
            )
            reelsDialog?.show()
        }
    }

    /**
     * Delegates group preparation for the given start index to the data manager.
     */
    private fun goToStory(
        peltedorGroupItems: List<PeltedorGroupItem>,
        index: Int
    ): List<PeltedorGroupItem> {
        return reelsDataManager.prepareGroups(peltedorGroupItems, index)
    }

    /**
     * The elvis keeps the first captured orientation. For example, if the Activity requested a
     * landscape value, the first tap stores it. A second tap, made after portrait was forced, does
     * not overwrite it with portrait.
     */
    private fun updateOrientation(selectedPeltedorGroupIndex: Int) {
        previousRequestedOrientation = previousRequestedOrientation
            ?: activity?.get()?.requestedOrientation
        if (context.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            this.previousSelectedPeltedorGroupIndex = selectedPeltedorGroupIndex
        }
        activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visibilityChecker.startTracking()
    }

    /**
     * List playback is released before the superclass detach, and visibility tracking stops after
     * it.
     */
    override fun onDetachedFromWindow() {
        _reelsListRecyclerView?.releasePlayback()
        super.onDetachedFromWindow()
        visibilityChecker.stopTracking()
    }

    /**
     * While no dialog plays, focus changes refresh seen state and feed the visibility checker.
     * List playback follows focus in every case.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!isPeltedorPlaying) {
            reelsDataManager.requestData(RequestType.SeenStateUpdate)
            visibilityChecker.onWindowFocusChanged(hasWindowFocus)
        }

        if (hasWindowFocus) {
            _reelsListRecyclerView?.resumePlayback()
        } else {
            _reelsListRecyclerView?.pausePlayback()
        }
    }

    /**
     * A parked open call with value equality over all four fields. Its toString prints the name
     * OpenStoryRequest.
     */
    class OpenRequest(
        val storyGroupId: String,
        val storyId: String?,
        val play: VFPlayMode,
        val internalCall: Boolean
    ) {
        override fun toString(): String {
            return "OpenStoryRequest(storyGroupId=$storyGroupId, storyId=$storyId, play=$play, internalCall=$internalCall)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OpenRequest) return false

            if (storyGroupId != other.storyGroupId) return false
            if (storyId != other.storyId) return false
            if (play != other.play) return false
            return internalCall == other.internalCall
        }

        /**
         * Combines the fields with multiplier 31. A null storyId contributes 0, and internalCall
         * contributes 1 or 0.
         */
        override fun hashCode(): Int {
            var result = storyGroupId.hashCode()
            result = 31 * result + (storyId?.hashCode() ?: 0)
            result = 31 * result + play.hashCode()
            result = 31 * result + if (internalCall) 1 else 0
            return result
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resolveSize()
    }

    /**
     * Uses the view's current width and height, which are 0 before the first layout. onSizeChanged
     * calls it again once real sizes exist.
     */
    internal fun resolveSize() {
        sizeResolver.resolve(
            config = peltedorVerticalFeedInit.config,
            vfStyle = peltedorVerticalFeedInit.config.peltedorStyle,
            currentSize = Size(
                width.toFloat(),
                height.toFloat()
            ),
            isLoadedFromUser = true
        )
    }

    /**
     * A group id is saved only when a landscape selection was recorded and its index is still
     * valid. Otherwise the default empty id stays. A missing orientation is written as
     * DEFAULT_ORIENTATION.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return SavedState(super.onSaveInstanceState()).apply {
            previousSelectedPeltedorGroupIndex?.let { index ->
                storyGroupId = reelsListRecyclerView?.peltedorGroupItems?.getOrNull(index)?.groupId ?: ""
            }
            orientation = previousRequestedOrientation ?: SavedState.DEFAULT_ORIENTATION
        }
    }

    /**
     * Restores the captured orientation unless it is the sentinel. It reopens the saved group only
     * when not interrupted and the id is non-empty. The private open is called directly, so it
     * parks the request if groups have not loaded yet.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            previousRequestedOrientation =
                state.orientation.takeIf { it != SavedState.DEFAULT_ORIENTATION }
            state.storyGroupId?.let { storyGroupId ->
                isInterrupted.takeIf { it.not() }
                    ?.takeIf { storyGroupId != "" }
                    ?.let { _ -> open(storyGroupId, null, VFPlayMode.Default, false) }
            }
            return
        }
        super.onRestoreInstanceState(state)
    }

    /**
     * Carries the group id and orientation across process or configuration restarts. The field
     * order in the parcel must match between reading and writing.
     */
    class SavedState : View.BaseSavedState {
        var storyGroupId: String? = ""
        var orientation = -1

        constructor(superState: Parcelable?) : super(superState)

        constructor(parcelableIn: Parcel) : super(parcelableIn) {
            // Same order as in writeToParcel
            storyGroupId = parcelableIn.readString()
            orientation = parcelableIn.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(storyGroupId)
            dest.writeInt(orientation)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            /**
             * Int.MIN_VALUE marks "nothing captured", so a real requested orientation such as -1
             * (SCREEN_ORIENTATION_UNSPECIFIED) survives a save and restore.
             */
            const val DEFAULT_ORIENTATION = Int.MIN_VALUE

            /**
             * The static CREATOR field that Parcelable requires. It rebuilds a SavedState with the
             * Parcel constructor.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState?> =
                object : Parcelable.Creator<SavedState?> {
                    override fun createFromParcel(parcelIn: Parcel): SavedState {
                        return SavedState(parcelIn)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
