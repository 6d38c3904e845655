/*
 * Decides which story groups in a list are swapped for ad groups, and performs the swap when ads
 * arrive. configure must run first: it records the list and the start index and precomputes the
 * pending group ids that loadAd then uses up. Each loadAd call trims pending ids the viewer has
 * moved past, and registers a listener only for a group that is still pending. When an ad view
 * loads, the listener picks a pending group, wraps the ad in a one-story ad group and passes both
 * to onGroupReplaced. destroyAds releases every ad view those listeners collected.
 */
package peltedor.adcache

import com.fentavio.peltedor.ShareType
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.StoryType
import com.fentavio.peltedor.ad.PeltedorAdView
import com.fentavio.peltedor.ad.PeltedorAdViewListener
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.ad.resolveAds
import animation.AdConfig
import animation.PeltedorItemMedia
import interaction.InteractionEvent
import kotlin.math.max

/**
 * Tracks which story groups are to be replaced by ads.
 *
 * - [configure] fills the pending list with group ids, up to [AdConfig.maxAds].
 * - [loadAd] drops the pending ids of earlier groups and, if the group is pending, requests an ad
 *   that replaces a pending group once it has loaded.
 */
internal class AdCacheManager(
    private val adViewRegistrar: (PeltedorAdViewListener) -> Unit,
    private val onGroupReplaced: (original: PeltedorGroupItem, ad: PeltedorGroupItem) -> Unit,
) {
    private var config: AdConfig? = null
    private var groups: List<PeltedorGroupItem> = emptyList()
    private var startIndex: Int = -1
    /**
     * Highest index passed to loadAd since the last configure; it only grows, so onLoad can drop
     * pending ids for groups the viewer passed while the ad was loading.
     */
    private var maxLoadedIndex: Int = -1
    private var pendingIds: MutableList<String> = mutableListOf()
    private var adViews: MutableList<PeltedorAdView> = mutableListOf()

    fun configure(adConfig: AdConfig?, stories: List<PeltedorGroupItem>, index: Int) {
        // A null config returns before any state changes, so the earlier configuration stays in
        // effect.
        val cfg = adConfig ?: return
        config = cfg
        groups = stories
        startIndex = index
        maxLoadedIndex = index
        pendingIds = mutableListOf()

        val startOffset = cfg.startOffset ?: 1
        val interval = cfg.interval ?: 1
        val maxAds = cfg.maxAds ?: Int.MAX_VALUE

        // Slots are counted 1-based from startIndex, hence the -1 below: with index 2, startOffset
        // 1 and interval 3, the ids of stories[2] and stories[5] become pending; the loop ends at
        // maxAds or at the first slot past the list.
        var slotIndex = startIndex + startOffset
        var added = 0
        while (added < maxAds) {
            pendingIds.add(stories.getOrNull(slotIndex - 1)?.id ?: break)
            slotIndex += interval
            added++
        }
    }

    fun loadAd(groupItem: PeltedorGroupItem) {
        // This is -1 when the group is not in the configured list, which leaves the unload range
        // below empty.
        val index = groups.indexOfFirst { it.id == groupItem.id }
        maxLoadedIndex = max(maxLoadedIndex, index)
        unloadRange(startIndex, index)
        val checkAvailability = pendingIds.contains(groupItem.id)
        if (!checkAvailability) return

        adViewRegistrar(object : PeltedorAdViewListener {
            override fun onLoad(adView: PeltedorAdView) {
                adViews.add(adView)
                // Serialises onLoad callbacks so that two loaded ads cannot claim the same pending
                // id.
                synchronized(this@AdCacheManager) {
                    val adIndex = index
                    if (adIndex <= maxLoadedIndex) unloadRange(startIndex, maxLoadedIndex)
                    // Prefers the group that requested this ad; if that id was already taken or
                    // passed, the ad goes to the group of the earliest remaining pending id, or to
                    // nothing when none remain.
                    val pending = if (pendingIds.contains(groupItem.id)) {
                        groupItem
                    } else {
                        groups.firstOrNull { pendingIds.firstOrNull() == it.id }
                    }
                    pending?.let { pendingIds.remove(it.id) }
                    pending
                }?.let { replaced ->
                    val story = GroupItemData(
                        "0", adView.title, null, null, null, null, null,
                        ShareType.Disabled, 7000L, StoryType.Image, null, null, null,
                        InteractionEvent(emptyMap()),
                    )
                    // If resolving the ad content throws, the ad group is still delivered, with
                    // empty media.
                    story.media = try {
                        PeltedorItemMedia(
                            resolveAds(adView, config, adView.customData)
                        )
                    } catch (e: Exception) {
                        PeltedorItemMedia(mutableListOf())
                    }
                    onGroupReplaced(
                        replaced,
                        PeltedorGroupItem(
                            "0", adView.title, adView.icon.toString(), null, null,
                            listOf(story), StoryGroupType.Ad, false, null, null, null, null,
                            false, null, null, null, 0L, 0L, 0L,
                        )
                    )
                }
            }
        })
    }

    fun destroyAds() {
        adViews.forEach { it.destroy() }
        adViews.clear()
    }

    /**
     * until is exclusive and an empty range does nothing, so ids at indices from through until-1
     * are dropped.
     */
    private fun unloadRange(from: Int, until: Int) {
        for (i in from until until) {
            pendingIds.remove(groups[i].id)
        }
    }
}
