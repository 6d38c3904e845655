/*
 * Turns the raw story objects of an ad template into decoded stories. It puts an ad value into
 * each story's JSON text before decoding and attaches the given ad view to ad layers.
 */
package com.fentavio.peltedor.data.managers.ad

import com.fentavio.peltedor.ad.PeltedorAdView
import com.fentavio.peltedor.data.StoryData
import kotlinx.serialization.json.Json
import animation.AdLayerItem
import layers.AdStoriesTemplate

internal object AdPlaceholderResolver {
    private val parserLazy = lazy { Json(builderAction = AdOptionsInitializer) }
    /**
     * Matches the shortest @{ad_...} token, and the whole token, braces included, is the lookup
     * key in adData.
     */
    private val placeholderRegex = "@\\{ad_(.+?)\\}".toRegex()

    /**
     * @param adsLayerItem Ad layer item.
     * @param adData Ad data that includes key-value pairs. Keys are including /@{} indicator.
     */
    fun resolveAds(peltedorAdView: PeltedorAdView, adsLayerItem: AdStoriesTemplate?, adData: Map<String, String>): List<StoryData> {
        val adStories = arrayListOf<StoryData>()
        adsLayerItem?.stories?.forEach { storyLayerJsonObject ->
            val storyDataStr = storyLayerJsonObject.toString()
            // Only the first token is looked up, and every occurrence of it is replaced before
            // decoding. A token missing from adData drops the story, and text with no token
            // decodes unchanged.
            val storyData = placeholderRegex.find(storyDataStr)?.value?.let { matchedKey: String ->
                adData[matchedKey]?.let { adValue ->
                    parserLazy.value.decodeFromString(
                        StoryData,
                        // Resolve ad value
                        storyDataStr.replace(matchedKey, adValue)
                    )
                } ?: return@forEach
            } ?: (parserLazy.value.decodeFromString(StoryData, storyDataStr) ?: return@forEach)

            // Ad layer ad view initialization
            (storyData.layerItem as? AdLayerItem)?.let { storyAdsLayerItem ->
                storyAdsLayerItem.adView = peltedorAdView
            }
            adStories.add(storyData)
        }
        return adStories
    }
}
