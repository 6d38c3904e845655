/*
 * Runs a single serial queue of data requests that load, reparse or refresh story groups, and
 * turns the parsed result into the list that is shown. requestDataProcessing adds a StorylyItem to
 * the queue, and processQueueItem handles it by its DataSource2 type on a one-at-a-time
 * dispatcher. Each branch ends in updatePeltedorView, directly, through onDataError or through the
 * network manager's callbacks; that call builds the filtered and sorted view, fires the callbacks,
 * removes the head item and starts the next one. Raw cached data, parsed groups and the view copy
 * sit in separate SynchronizedValue holders. Product selection, cart, conditional answers and
 * nudge groups live in lazily created helper objects.
 */
package com.fentavio.peltedor.data.managers.processing

import android.content.Context
import com.fentavio.peltedor.BaseInit
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.StoryImageQuizComponent
import com.fentavio.peltedor.StoryPollComponent
import com.fentavio.peltedor.StoryQuizComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.config.PeltedorConfig
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.conditional.ConditionalResultsManager
import com.fentavio.peltedor.data.managers.network.DataSource
import com.fentavio.peltedor.data.managers.network.PeltedorDataRequest
import com.fentavio.peltedor.data.managers.network.PeltedorNetworkManager
import com.fentavio.peltedor.data.managers.product.STRCart
import com.fentavio.peltedor.data.managers.product.STRProductInformation
import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.data.managers.product.feed.ProductFeedProvider
import com.fentavio.peltedor.log.PeltedorLogger
import com.fentavio.peltedor.util.font.FontManager
import com.fentavio.peltedor.verticalfeed.PeltedorVerticalFeedGroupOrder
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import dataprocessing.CacheEntry
import dataprocessing.CacheMetadata
import dataprocessing.NudgeData
import dataprocessing.NudgeState
import dataprocessing.StorylyItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import model.StorylyGroupItems
import org.json.JSONArray
import org.json.JSONObject
import product.ProductState
import questions.QuestionResult
import request.ProductFallbackRequest
import com.fentavio.peltedor.data.managers.storage.AbSetStorage
import com.fentavio.peltedor.data.managers.storage.LocalStorage
import sync.SynchronizedValue
import util.getSafe
import kotlin.properties.Delegates

/**
 * Holds a Context, the current BaseInit and an analytics tracker; every helper below is created
 * lazily from these on first use.
 */
internal class PeltedorDataManager(
    private val context: Context,
    init: BaseInit,
    private var analytics: AnalyticsTracker
) {
    /**
     * Any assignment, even of the same value, wipes the product feed, fallback set, selection, raw
     * entry and parsed groups; the value passed to the constructor does not trigger this observer.
     */
    private var peltedorInit: BaseInit by Delegates.observable(init) { _, _, _ ->
        val state = productState
        state.feed.set(LinkedHashMap())
        state.fallbackProducts.set(LinkedHashSet())
        state.selected.set(LinkedHashSet())
        localDataRef.set(null)
        clearLocalData()
    }

    /**
     * With parallelism limited to one, blocks launched on coroutineScope run one after another and
     * never overlap, so queue processing and state changes made from them do not interleave.
     */
    private val processingDispatcher: CoroutineDispatcher by lazy { Dispatchers.Default.limitedParallelism(1) }
    private val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(processingDispatcher)
    }

    /**
     * The head of items is the request being processed; code that reads or changes the queue wraps
     * it in synchronized(dataQueue).
     */
    private val dataQueue: DataQueue by lazy {
        DataQueue()
    }

    var errorCallback: ((String) -> Unit)? = null
    /**
     * Receives the visible groups, the request type, the source of the raw data and the time
     * processing of that request started.
     */
    var onUpdateCallback: ((List<PeltedorGroupItem>, DataSource2, DataSource, Long) -> Unit)? = null
    /**
     * Receives the whole view object, or null when nothing is parsed, for every type, including
     * failed requests.
     */
    var onRefreshCallback: ((StorylyGroupItems?, DataSource2) -> Unit)? = null
    /**
     * Reset at the start of each processQueueItem and passed to onUpdateCallback.
     */
    private var processStartTime: Long = 0

    /**
     * Raw entry that was last parsed successfully; its fourth constructor flag is what
     * writeLocalData checks before writing to disk.
     */
    private val localDataRef = SynchronizedValue<CacheEntry?>(null)
    /**
     * Full parse result, still including hidden, expired and nudge groups; the view is always
     * rebuilt from this.
     */
    private val groupsRef = SynchronizedValue<StorylyGroupItems?>(null)
    /**
     * Last published view: filtered, sorted, without nudge groups.
     */
    private val viewGroupsRef = SynchronizedValue<StorylyGroupItems?>(null)
    private val localStorage: LocalStorage by lazy { LocalStorage(context) }
    private val abSetStorage: AbSetStorage by lazy {
        AbSetStorage(
            context,
            "stryly-ab-sets"
        )
    }
    private val groupParser: PeltedorDataParser by lazy { PeltedorDataParser() }

    private val productFeedProvider: ProductFeedProvider by lazy {
        ProductFeedProvider()
    }

    private val productState: ProductState by lazy {
        ProductState()
    }

    val conditionalManager: ConditionalResultsManager by lazy {
        ConditionalResultsManager(context)
    }
    private val nudgeState: NudgeState by lazy { NudgeState() }
    private val fontManager: FontManager by lazy {
        FontManager(context)
    }
    private val localDataStore: FileCache by lazy {
        FileCache(context, analytics)
    }
    /**
     * Shares the processing dispatcher, so its callbacks run on the same serial thread as queue
     * processing.
     */
    private val networkRequestQueue: PeltedorNetworkManager by lazy {
        PeltedorNetworkManager(context, processingDispatcher).apply {
            // Network results and errors are fed back into processPeltedorData and onDataError,
            // which complete the PeltedorData or fallback queue item.
            onResult = {
                processPeltedorData(it.entry, false)
            }

            onError = {
                onDataError(it)
            }
        }
    }

    /**
     * Unknown keys are ignored, so the fallback decode in parsePeltedorData tolerates extra fields
     * in the payload.
     */
    private val jsonSerializer: Json by lazy { Json { ignoreUnknownKeys = true } }

    val cart: STRCart?
        get() = productState.cart.get().cart

    val productInformation: List<STRProductInformation>
        get() = productState.fallbackProducts.read { products -> products.map { it.toProductInformation() } }

    init {
        // Runs on the IO dispatcher, apart from the serial processing scope, so it can overlap
        // with queue processing.
        CoroutineScope(Dispatchers.IO + CoroutineName("tll_thread")).launch {
            // Removes the entries whose TTL has already expired
            val storage = localStorage
            for ((key, value) in storage.preferences.all) {
                // Only Long values are checked; a Boolean seen flag, for example, fails the cast
                // and is skipped. A key is removed only if it also starts with "ttl" and its time
                // is not in the future, e.g. "ttl_x" holding 1000 when now is 2000.
                val expireTime = value as? Long ?: continue
                if (expireTime > System.currentTimeMillis()) continue
                if (key.startsWith("ttl")) {
                    val editor = storage.preferences.edit()
                    editor.remove(key)
                    editor.commit()
                }
            }
            val editor = storage.preferences.edit()
            editor.apply()
            editor.apply()
        }
    }

    /**
     * The new value is assigned inside the serial scope, so the reset done by the observer runs
     * between queue items, not on the caller's thread.
     */
    fun updatePeltedorInit(peltedorInit: BaseInit) {
        coroutineScope.launch {
            this@PeltedorDataManager.peltedorInit = peltedorInit
        }
    }

    /**
     * Nothing happens unless the component already has a state. Poll and quiz types store their
     * selected option, and any other type resets the answer to null.
     */
    fun updateComponentState(component: StoryComponent, groupItems: List<PeltedorGroupItem>?) {
        val manager = conditionalManager
        // Work on a copy of the current results and write it back afterwards
        var results: MutableMap<String, QuestionResult> = LinkedHashMap()
        // The map is copied inside read, so the answer below is changed on a private copy.
        manager.results.read { results = it.toMutableMap() }

        if (!results.containsKey(component.id)) return

        val state = results[component.id]

        state?.answer = when (component) {
            is StoryPollComponent -> component.selectedOptionIndex
            is StoryQuizComponent -> component.selectedOptionIndex
            is StoryImageQuizComponent -> component.selectedOptionIndex
            else -> null
        }
        // The whole map is replaced, not merged, so entries written by others after the read above
        // would be overwritten.
        manager.results.set(results)

        // Conditions are applied right away, on the caller's thread, to the groups the caller
        // passed; with null an empty list is used.
        conditionalManager.applyConditionsFor(groupItems ?: listOf(), component.id)

        // The same conditions are also applied to the parsed groups, through a start action on the
        // queued item, and ConditionalDataUpdate then only rebuilds the view.
        requestDataProcessing(DataSource2.ConditionalDataUpdate, {
            conditionalManager.applyConditionsFor(groupsRef.get()?.groups ?: listOf(), component.id)
        })
    }

    /**
     * Hands wishlist layers the product lists and the currently selected ids; nothing happens if
     * either argument is null.
     */
    fun populateProducts(group: PeltedorGroupItem?, groupData: GroupItemData?) {
        val state = productState
        val productConfig = peltedorInit.config.product

        if (groupData == null || group == null)
            return

        // Automated shoppable groups take their products from the config feed for their
        // productGroupId, regrouped by each item's productGroupId; e.g. items with ids a, a, b
        // give a map {a: 2 items, b: 1 item}. No feed entry means nothing is changed.
        if (group.type == StoryGroupType.AUTOMATED_SHOPPABLE) {
            val productGroupId = group.productGroupId ?: return
            val productMaps = productConfig.feed?.get(productGroupId)?.groupBy { it.productGroupId } ?: return

            groupData.productLayers?.layers?.forEach {
                it?.wishlist?.updateProductLists(productMaps, state.selected.get().toList())
            }
        } else {
            // Other groups use the feed set through setProductFeed, and only when the group lists
            // products of its own.
            if (group.products.isNullOrEmpty())
                return

            groupData.productLayers?.layers?.forEach {
                it?.wishlist?.updateProductLists(state.feed.get(), state.selected.get().toList())
            }
        }
    }

    /**
     * The selection holds product ids and is changed in place on the value returned by get; a null
     * product is ignored.
     */
    fun addProduct(product: STRProductItem?) {
        if (product == null)
            return
        productState.selected.get().add(product.productId)
    }

    fun removeProduct(product: STRProductItem?) {
        if (product == null)
            return
        productState.selected.get().remove(product.productId)
    }

    /**
     * Null entries in the list are skipped, not treated as an error.
     */
    fun addProducts(list: List<STRProductItem>?) {
        list?.forEach { product ->
            if (product == null)
                return@forEach

            productState.selected.get().add(product.productId)
        }
    }

    /**
     * Replaces the whole feed; an empty feed is one of the conditions for a ProductFallbackUpdate
     * request.
     */
    fun setProductFeed(feed: Map<String, List<STRProductItem>>) {
        productState.feed.set(feed)
    }

    /**
     * The registered cart callback, if any, is called right away on the caller's thread.
     */
    fun updateCart(cart: STRCart) {
        val cartState = productState.cart.get()
        cartState.cart = cart
        cartState.callback?.invoke(cart)
    }

    fun clearCartCallback(callback: ((STRCart) -> Unit)?) {
        productState.cart.get().callback = null
    }

    fun writeLocalData() {
        // Runs on the serial scope, so it sees the entry that the latest finished processing
        // stored.
        coroutineScope.launch {
            val localData = localDataRef.get() ?: return@launch
            // Entries already flagged as local are not written again.
            if (localData.isLocal) return@launch

            val fileCache = localDataStore
            val peltedorId = peltedorInit.peltedorId
            // The data file is written first and the metadata file second; success needs both, so
            // data saved without readable metadata still counts as a failure.
            val isSuccess = if (fileCache.writeFile(fileCache.localCacheKey(peltedorId), localData.data)) {
                val metadataString = localData.metadata?.let { metaData ->
                    try {
                        fileCache.service.encodeToString(CacheMetadata.serializer(), metaData)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (metadataString != null) {
                    fileCache.writeFile(fileCache.metaCacheKey(peltedorId), metadataString)
                } else {
                    false
                }
            } else {
                false
            }

            if (isSuccess) {
                PeltedorLogger.info("Successfully write the local data")
                // The stored entry is replaced by a copy flagged as local, so a later call does
                // not write the same data again.
                localDataRef.set(
                    CacheEntry(
                        localData.data,
                        localData.source,
                        localData.metadata,
                        true
                    )
                )
            } else {
                PeltedorLogger.error("Failed to write the local data")
            }
        }
    }

    /**
     * Returns null for a null entry or when both parsers throw; a result carrying parse errors is
     * still returned, after the error is logged and tracked.
     */
    fun parsePeltedorData(a: CacheEntry?): StorylyGroupItems? {
        if (a == null) return null

        return try {
            // The custom parser is tried first with the current init; only when it returns null is
            // the whole string decoded as StorylyGroupItems.
            val parsed = groupParser.parse(peltedorInit, a.data)
                ?: jsonSerializer.decodeFromString(StorylyGroupItems, a.data)

            val errors = parsed.errors ?: return parsed
            // Error messages are joined with ", ", e.g. two errors "a" and "b" give "a, b", and
            // the payload becomes "<source>:a, b".
            val fields = errors.map { it.value.message.toString() }.joinToString(", ")
            PeltedorLogger.error("ParseFailed StorylyGroupItems: $fields")
            analytics.trackEvent(
                AnalyticsEvent.ParseFailed,
                null,
                null,
                payload = buildJsonObject { put("error", "${a.source.value}:$fields") }
            )

            parsed
        } catch (e: Exception) {
            e.printStackTrace()
            analytics.trackEvent(
                AnalyticsEvent.ParseFailed,
                null,
                null,
                payload = buildJsonObject { put("error", "${a.source.value}:${e.localizedMessage}") }
            )
            null
        }
    }

    fun requestDataProcessing(
        type: DataSource2,
        onStart: (() -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // Logged on the caller's thread; the queueing itself happens later on the serial scope.
        PeltedorLogger.info("Data processing requested, type: ${type.name}")
        coroutineScope.launch {
            // With an empty peltedorId the request is dropped entirely, and neither onStart nor
            // onComplete is invoked.
            if (peltedorInit.peltedorId.isNotEmpty()) {
                val items = listOf(
                    StorylyItem(
                        QueueState.InQueue,
                        type,
                        onStart,
                        onComplete,
                        null
                    )
                )
                // The removal, the add and the check whether the queue was empty happen as one
                // step under the same lock that updatePeltedorView and onDataError use.
                val next = synchronized(dataQueue) {
                    // There is only one item, so no next link is ever set. The when below drops
                    // earlier queued requests via removeQueuedItems: with the item's own type for
                    // most kinds, with null for PeltedorData, and not at all for
                    // ConditionalDataUpdate and SeenStateUpdate.
                    items.forEachIndexed { index, item ->
                        if (index < items.size - 1) {
                            item.next = items.getOrNull(index + 1)
                        }
                        when (item.type) {
                            DataSource2.PeltedorLocalData -> dataQueue.removeQueuedItems(DataSource2.PeltedorLocalData)
                            DataSource2.PeltedorData -> dataQueue.removeQueuedItems(null)
                            DataSource2.ProductFallbackUpdate -> dataQueue.removeQueuedItems(DataSource2.ProductFallbackUpdate)
                            DataSource2.UserDataUpdate -> dataQueue.removeQueuedItems(DataSource2.UserDataUpdate)
                            DataSource2.ProductDataUpdate -> dataQueue.removeQueuedItems(DataSource2.ProductDataUpdate)
                            DataSource2.ClientAutomatedShoppableUpdate -> dataQueue.removeQueuedItems(DataSource2.ClientAutomatedShoppableUpdate)
                            else -> Unit
                        }
                        // New requests always go to the tail, behind any item still being
                        // processed.
                        dataQueue.items.add(item)
                        PeltedorLogger.info(
                            "${item.type.name} request added to queue, current items in queue: ${dataQueue.items.map { it.type.name }}"
                        )
                    }
                    // Processing starts here only when the queue held nothing before this request;
                    // otherwise the item waits until updatePeltedorView removes the head and calls
                    // nextItem.
                    if (dataQueue.items.size == items.size) dataQueue.nextItem() else null
                }
                if (next != null) {
                    // processQueueItem launches its own coroutine, so this block returns without
                    // waiting for the item to finish.
                    processQueueItem(next)
                }
            }
        }
    }

    /**
     * Leaves localDataRef alone, so UserDataUpdate can still reparse the raw entry after this
     * runs.
     */
    fun clearLocalData() {
        groupsRef.set(null)
        viewGroupsRef.set(null)
        nudgeState.data.set(null)
        conditionalManager.results.set(LinkedHashMap())
    }

    /**
     * Clears all parsed and view state before parsing, so a parse failure leaves no groups behind;
     * isLocal only changes the log lines.
     */
    fun processPeltedorData(a: CacheEntry, isLocal: Boolean) {
        PeltedorLogger.info("Starting to process Peltedor Data, is local: $isLocal")
        clearLocalData()

        if (peltedorInit.peltedorId.isEmpty()) {
            PeltedorLogger.info("Cannot process peltedor data peltedor id is empty, is local: $isLocal")
            onDataError("Please set peltedorId to a valid value. peltedorId is ${peltedorInit.peltedorId}")
            return
        }

        val result = parsePeltedorData(a)
        if (result != null) {
            PeltedorLogger.info("Successfully parsed peltedor data, is local: $isLocal")
            // The entry is kept as given, so an entry from the network, not yet flagged local, can
            // later be saved by writeLocalData.
            localDataRef.set(a)
            groupsRef.set(result)

            // Builds "key-value/" pairs and skips empty keys or values; e.g. sets {exp: "b",
            // theme: ""} give "exp-b/", and no sets give an empty string.
            var attributes = ""
            result.abSetData?.sets?.forEach { (key, value) ->
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    attributes = "$attributes$key-$value/"
                }
            }
            abSetStorage.writeAttributes(peltedorInit.peltedorId, attributes)

            // The resolve callback queues ClientAutomatedShoppableUpdate, which runs only after
            // the current item has finished.
            productFeedProvider.resolve(result, peltedorInit.config.product) {
                requestDataProcessing(DataSource2.ClientAutomatedShoppableUpdate)
            }

            productState.apply(result.groups)
            conditionalManager.refreshResults(result.groups)

            val callback = {
                updatePeltedorView()
            }

            val fonts = groupsRef.get()?.styling?.fonts

            // Without fonts the view is updated within this call; with fonts the queue item stays
            // at the head until loading finishes and the update is launched back on the serial
            // scope.
            if (fonts == null) {
                callback()
            } else {
                fontManager.load(fonts) {
                    coroutineScope.launch { callback() }
                }
            }
        }

        if (result == null) {
            PeltedorLogger.info("Data parse failed, peltedorId is ${peltedorInit.peltedorId}, is local: $isLocal")
            // onDataError passes this message to errorCallback only when the current item is a
            // PeltedorData request.
            onDataError("Data parse failed, peltedorId is ${peltedorInit.peltedorId}")
        }
    }

    /**
     * Every branch must end in updatePeltedorView, or in onDataError which calls it, or hand off to
     * the network manager whose callbacks do. A branch that ends without one of these leaves the
     * item at the head of the queue, and no later request will start.
     */
    fun processQueueItem(item: StorylyItem?) {
        // A null item is ignored and the queue does not advance.
        if (item == null) return
        coroutineScope.launch {
            PeltedorLogger.info("Data processing started for ${item.type.name}")
            processStartTime = System.currentTimeMillis()
            when (item.type) {
                DataSource2.PeltedorLocalData -> {
                    // If groups are already on view the cache is not read, and the item is
                    // completed as failed without a message.
                    if (!viewGroupsRef.get()?.groups.isNullOrEmpty()) {
                        PeltedorLogger.info("There are already group items on view no need to read local data")
                        onDataError(null)
                        return@launch
                    }

                    val fileCache = localDataStore
                    val peltedorId = peltedorInit.peltedorId
                    // A usable cache entry needs the data file, a metadata file that decodes, and
                    // a matching version.
                    val data = fileCache.readFile(fileCache.localCacheKey(peltedorId))
                    val localData: CacheEntry? = if (data != null) {
                        val metaCacheString = fileCache.readFile(fileCache.metaCacheKey(peltedorId))
                        if (metaCacheString != null) {
                            val localCacheMetaData: CacheMetadata? = try {
                                fileCache.service.decodeFromString(CacheMetadata.serializer(), metaCacheString)
                            } catch (e: Exception) {
                                PeltedorLogger.warn("Failed to decode metadata file")
                                null
                            }

                            val isLocalDataValid = if (localCacheMetaData == null) {
                                false
                            } else {
                                // Valid only when both versions have three dot parts and the major
                                // and minor parts match the hard-coded current version; e.g.
                                // "4.19.0" is valid, "4.18.3" or "5.19.3" are not, "4.19" only
                                // logs a warning, and a missing sdkVersion is invalid.
                                val dataParts = localCacheMetaData.sdkVersion?.split(".")
                                var isDataValid: Boolean? = null

                                if (dataParts != null) {
                                    val currentParts = "4.19.3".split(".")
                                    if (dataParts.size == 3 && currentParts.size == 3) {
                                        isDataValid = (currentParts[0] == dataParts[0])
                                                && (currentParts[1] == dataParts[1])
                                    } else {
                                        PeltedorLogger.warn("Local data sdk versions have invalid format, dataSDKVersion: ${localCacheMetaData.sdkVersion}, currentSDKVersion: 4.19.3 ")
                                    }
                                }
                                isDataValid == true
                            }

                            if (isLocalDataValid) {
                                CacheEntry(data, DataSource.Local, localCacheMetaData, false)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }

                    if (localData != null) {
                        PeltedorLogger.info("Local data found after read")
                        // processPeltedorData ends in updatePeltedorView or onDataError, either of
                        // which completes this item.
                        processPeltedorData(localData, true)
                    } else {
                        PeltedorLogger.info("Local data is null after read")
                        onDataError(null)
                    }
                }

                DataSource2.PeltedorData -> {
                    // Only the request is sent here, with the current raw entry included; the
                    // manager's onResult and onError complete the item later.
                    networkRequestQueue.requestData(
                        PeltedorDataRequest(
                            context,
                            peltedorInit,
                            localDataRef.get()
                        )
                    )
                }

                DataSource2.ProductFallbackUpdate -> {
                    // A request is sent only when fallback is enabled, there are fallback products
                    // and the feed is still empty; in every other case the item is completed as
                    // failed without a message.
                    if (peltedorInit.config.product.isFallbackEnabled) {
                        val state = productState
                        if (state.fallbackProducts.get().isNotEmpty() && state.feed.get().isEmpty()) {
                            networkRequestQueue.requestData(
                                ProductFallbackRequest(
                                    context, peltedorInit,
                                    productState.fallbackProducts.get().toList()
                                )
                            )
                            return@launch
                        }
                    }
                    PeltedorLogger.info("Fallback is disabled or there are no products to fallback")
                    onDataError(null)
                }

                DataSource2.UserDataUpdate -> {
                    PeltedorLogger.info("Starting to process user data...")
                    // This re-parses the stored raw entry with the current peltedorInit instead of
                    // fetching again; with no entry, parsing returns null and the error path runs.
                    val result = parsePeltedorData(localDataRef.get())
                    if (result != null) {
                        // The view state is not cleared first, so the previous view stays until
                        // updatePeltedorView replaces it.
                        groupsRef.set(result)

                        productFeedProvider.resolve(result, peltedorInit.config.product) {
                            requestDataProcessing(DataSource2.ClientAutomatedShoppableUpdate)
                        }

                        productState.apply(result.groups)
                        conditionalManager.refreshResults(result.groups)
                        updatePeltedorView()
                    }
                    if (result == null) {
                        onDataError("Peltedor data parse failed for user data failed!")
                    }
                }

                DataSource2.SeenStateUpdate -> {
                    PeltedorLogger.info("Refreshing seen state...")
                    // Without a view there is nothing to refresh; otherwise the rebuild reloads
                    // seen flags from storage, and onUpdateCallback is skipped for this type.
                    if (viewGroupsRef.get() == null) {
                        onDataError(null)
                    } else {
                        updatePeltedorView()
                    }
                }

                DataSource2.ProductDataUpdate -> {
                    PeltedorLogger.info("Starting to hydrate products...")
                    // Product data is applied again to the parsed groups without reparsing.
                    productState.apply(groupsRef.get()?.groups)
                    updatePeltedorView()
                }

                DataSource2.ConditionalDataUpdate -> {
                    // Conditions were already applied through the start action given by
                    // updateComponentState, so only the view is rebuilt.
                    updatePeltedorView()
                }

                DataSource2.ClientAutomatedShoppableUpdate -> {
                    PeltedorLogger.info("Starting to process client shoppable product data...")
                    try {
                        val clientShoppableGroups = groupsRef.get()?.peltedorGroups

                        if (clientShoppableGroups == null) {
                            updatePeltedorView(willUpdate = false)
                            return@launch
                        }

                        // The raw groups are serialized and reread as org.json; a missing or
                        // non-array "story_groups" throws and lands in the catch below.
                        val featuredProducts = productFeedProvider.parse(
                            peltedorInit.config.product,
                            JSONObject(clientShoppableGroups.toString()).get("story_groups") as JSONArray
                        )

                        if (featuredProducts.isNotEmpty()) {
                            val groups = groupsRef.get()?.groups?.toMutableList()

                            if (groups == null) {
                                updatePeltedorView(willUpdate = false)
                                return@launch
                            }

                            // Each featured feed replaces the stories of the group with the same
                            // groupId and unhides them; feeds whose groupId matches no group are
                            // ignored.
                            featuredProducts.forEach { feed ->
                                val groupIndex = groups.indexOfFirst { it.groupId == feed.groupId }
                                if (groupIndex != -1) {
                                    groups.getSafe(groupIndex)?.updateStories(feed.stories)
                                    groups.getSafe(groupIndex)?.stories?.forEach {
                                        it.isHidden = false
                                    }
                                }
                            }

                            // Writes the list back into the parsed object, so later rebuilds and
                            // reparses from groupsRef see the new stories.
                            groupsRef.get()?.groups = groups.toList()

                            productState.apply(groupsRef.get()?.groups)
                            conditionalManager.refreshResults(groupsRef.get()?.groups)

                            updatePeltedorView()
                        } else {
                            // With willUpdate false no callbacks fire and the view is not rebuilt,
                            // but the queue still advances.
                            updatePeltedorView(willUpdate = false)
                        }
                    } catch (e: Exception) {
                        PeltedorLogger.error("Failed to process client shoppable product data")
                        val source = localDataRef.get()?.source?.value
                        analytics.trackEvent(
                            AnalyticsEvent.ParseFailed,
                            null,
                            null,
                            payload = buildJsonObject { put("error", "$source:client-automated-shoppable-processing") }
                        )
                        // Any failure is tracked under a fixed label and the item still completes,
                        // so the queue is not blocked.
                        updatePeltedorView(willUpdate = false)
                    }
                }
            }
        }
    }

    fun updateStoryCondition(story: GroupItemData?): Boolean {
        // Blocks the caller until the evaluation has run on the serial thread, after any block
        // already running there.
        return runBlocking(processingDispatcher) {
            conditionalManager.evaluateConditions(story)
        }
    }

    fun updatePeltedorView(failed: Boolean = false, willUpdate: Boolean = true) {
        // When the queue has no current item no view is built, but the head cleanup below still
        // runs.
        val type = dataQueue.currentItem?.type
        if (type != null) {
            PeltedorLogger.info("PeltedorView will be updated: $willUpdate, failed: $failed, type: ${type.name}")
            if (willUpdate) {
                // Groups are copied with copy() before filtering, so the changes below apply to
                // the copies; the fourth field is passed as null.
                val viewData = groupsRef.get()?.let { groupItems ->
                    val viewData = StorylyGroupItems(
                        groupItems.groups.map { it.copy() },
                        groupItems.meta,
                        groupItems.abSetData,
                        null,
                        groupItems.styling,
                        groupItems.nudgeConfig,
                        groupItems.peltedorGroups
                    )

                    // The label comes from whichever of the two config types is in use; with
                    // neither it stays null.
                    val thematicLabel = (peltedorInit.config as? PeltedorConfig)?.group?.iconThematicImageLabel
                        ?: (peltedorInit.config as? PeltedorVerticalFeedConfig)?.group?.iconThematicImageLabel

                    // For each group: stories whose endTime has passed and hidden stories are
                    // dropped, index records the position in parse order, and the icon is the
                    // thematic URL for the label, else iconUrl, else defaultIconUrl.
                    viewData.groups.forEachIndexed { index, group ->
                        group.stories = group.stories.filter { story ->
                            val endTime = story.endTime
                            endTime == null || endTime > System.currentTimeMillis()
                        }.toMutableList()
                        group.updateStories(group.stories.filter { !it.isHidden }.toMutableList())
                        group.index = index
                        group.iconUrl = thematicLabel?.let { group.thematicIconUrls?.get(it) }
                            ?: group.iconUrl
                            ?: group.defaultIconUrl
                    }

                    // A group is kept only if it has stories, is not disabled, has at least one
                    // active story and its own endTime has not passed.
                    viewData.groups = viewData.groups.filter { group ->
                        group.stories.isNotEmpty() && !group.isDisabled && group.stories.any { it.isActive } &&
                            group.endTime.let { it == null || it > System.currentTimeMillis() }
                    }

                    // Copies of the nudge groups are stored for placeNudgeItems and then removed
                    // from the view list.
                    nudgeState.data.set(
                        NudgeData(
                            groupItems.nudgeConfig,
                            viewData.groups.filter { it.isNudge }.map { it.copy() }
                        )
                    )

                    viewData.groups = viewData.groups.filter { !it.isNudge }

                    // Restore the seen state of the stories from the local storage
                    val groups = viewData.groups
                    val storedValues = localStorage.preferences.all
                    for (group in groups) {
                        val suffix = group.abSetId?.let { "_$it" }
                        for (story in group.stories) {
                            // Seen keys are groupId_storyId with an optional _abSetId, e.g. group
                            // "g1", story 7, abSetId "b" give "g1_7_b"; a missing or non-Boolean
                            // value counts as unseen.
                            var key = group.groupId + "_" + story.id
                            if (suffix != null) {
                                key += suffix
                            }
                            story.seen = storedValues[key] as? Boolean ?: false
                        }
                        group.updateSeenState()
                    }
                    viewData.groups = groups

                    val groupOrder = (peltedorInit.config as? PeltedorVerticalFeedConfig)?.group?.groupOrder
                    // Static order keeps parse order; otherwise pinned groups come first, then
                    // unseen before seen, then by index. E.g. A (index 0, seen), B (index 1,
                    // pinned), C (index 2, unseen) sort as B, C, A.
                    val sortedGroups = if (groupOrder == PeltedorVerticalFeedGroupOrder.Static) {
                        viewData.groups.sortedBy { it.index }
                    } else {
                        viewData.groups.sortedWith(compareBy({ !it.pinned }, { it.seen }, { it.index }))
                    }
                    // order stores the final position after sorting, while index keeps the parse
                    // position.
                    sortedGroups.forEachIndexed { index, group ->
                        group.order = index
                    }
                    viewData.groups = sortedGroups

                    viewGroupsRef.set(viewData)
                    viewData
                }

                // Called even when there are no parsed groups, with null, which includes failed
                // requests.
                onRefreshCallback?.invoke(viewData, type)

                // Failures and SeenStateUpdate skip this callback; without a raw entry the source
                // is reported as Local.
                if (!failed && type != DataSource2.SeenStateUpdate) {
                    onUpdateCallback?.invoke(
                        viewData?.groups ?: emptyList(),
                        type,
                        localDataRef.get()?.source ?: DataSource.Local,
                        processStartTime
                    )
                }
            }
        } else {
            PeltedorLogger.error("There should be a queue item in the queue")
        }

        // The head's onComplete is called under the lock before the head is removed and the next
        // item is taken, whether or not the view was updated.
        val next = synchronized(dataQueue) {
            dataQueue.items.firstOrNull()?.let {
                it.onComplete?.invoke()
                dataQueue.items.remove(it)
            }
            dataQueue.nextItem()
        }
        if (next != null) {
            processQueueItem(next)
        } else {
            PeltedorLogger.info("There is no queue item left in queue to process")
        }
    }

    /**
     * index shifts the first insert point; each nudge part is a copy of a nudge group that holds
     * at most perGroup stories.
     */
    fun placeNudgeItems(groups: List<PeltedorGroupItem>, index: Int): List<PeltedorGroupItem> {
        PeltedorLogger.info("Placing the nudge items...")
        val nudgeConfig = nudgeState.data.get()
        // The input list is returned unchanged if nudge data is missing or has no groups, if there
        // are fewer than two groups, or if spacing, interval or perGroup is missing.
        if (nudgeConfig == null || nudgeConfig.groups.isEmpty() || groups.size <= 1) return groups

        val spacing = nudgeConfig.config?.spacing ?: return groups
        val intervalAfterNudge = nudgeConfig.config?.interval ?: return groups
        val mutableGroups = groups.toMutableList()
        val resultNudgeGroups: MutableList<PeltedorGroupItem> =
            if (nudgeConfig.groups.isEmpty()) {
                ArrayList()
            } else {
                val perGroup = nudgeConfig.config?.perGroup
                if (perGroup == null) {
                    ArrayList()
                } else {
                    val listOfNudgeGroups = ArrayList<PeltedorGroupItem>()
                    nudgeConfig.groups.forEach { original: PeltedorGroupItem ->
                        original.stories.shuffle()
                        // E.g. 7 stories with perGroup 3 give round 2 and remainder 1, so three
                        // parts [0,3), [3,6), [6,7) with ids groupId-1 to groupId-3.
                        val round: Int = original.stories.size / perGroup
                        val remainder: Int = original.stories.size % perGroup
                        val partCount = round + (if (remainder > 0) 1 else 0)
                        for (i in 1..partCount) {
                            val productGroup = original.copy().apply {
                                this.id = this.groupId + "-" + i
                            }
                            val start = (i - 1) * perGroup
                            val end: Int = if (i == partCount && remainder > 0) {
                                start + remainder
                            } else {
                                perGroup * i
                            }
                            productGroup.updateStories(productGroup.stories.subList(start, end))
                            listOfNudgeGroups += productGroup
                        }
                    }
                    listOfNudgeGroups
                }
            }

        val nudgeIterator = resultNudgeGroups.iterator()
        // E.g. 5 groups, spacing 2, index 0, interval 1 and three parts: inserts at 2, 4 and 6,
        // the list growing from 5 to 8.
        var counter = spacing + index
        while (counter <= mutableGroups.size && nudgeIterator.hasNext()) {
            val nudgeGroup = nudgeIterator.next()
            // A position equal to the current size appends at the end; positions beyond it end the
            // loop, and any parts left over are dropped.
            if (counter == mutableGroups.size) {
                mutableGroups.add(nudgeGroup)
            } else {
                mutableGroups.add(counter, nudgeGroup)
            }
            // Only this method's list of parts shrinks; the stored nudge data is untouched.
            nudgeIterator.remove()
            counter += (1 + intervalAfterNudge)
        }
        return mutableGroups
    }

    /**
     * A null message marks a quiet failure: nothing is logged and no error callback is called.
     */
    fun onDataError(str: String?) {
        if (str != null) {
            PeltedorLogger.error(str)

            // A message always goes to the log, but errorCallback only hears about failures of a
            // PeltedorData request.
            val isDataRequest = dataQueue.currentItem?.type == DataSource2.PeltedorData

            if (isDataRequest) {
                errorCallback?.invoke(str)
            }
        }

        synchronized(dataQueue) {
            // The head item is marked failed before the view update below removes it and starts
            // the next request.
            dataQueue.failItem(dataQueue.items.firstOrNull())
        }
        // With failed set, onRefreshCallback still gets whatever is parsed, null after a failed
        // parse, and onUpdateCallback is skipped.
        updatePeltedorView(failed = true)
    }
}
