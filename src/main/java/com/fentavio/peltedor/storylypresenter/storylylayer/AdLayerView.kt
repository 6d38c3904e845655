/*
 * Shows an ad inside a story layer. bindLayer takes the ad view from the story's AdLayerItem and
 * wires its click to performUserAction. About 200 ms later, on the main thread, it reports the
 * ad's load result through onAdReady. layoutAdView sizes and places this view from percentages and
 * an offset, then hands the ad view over at full size. Pause, resume and setLayers go to the held
 * ad view; after clearAd drops it, all of them do nothing.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.image2.ViewUtils2
import com.fentavio.peltedor.ad.PeltedorAdView
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import animation.AdLayerItem
import peltedor.layer.callbacks.LayerImageView
import layer.LayerSize
import peltedor.layer.callbacks.ProductActionCallback
import kotlin.math.roundToInt

internal class AdLayerView(context: Context) : LayerImageView(context),
    ProductActionCallback {

    private var adView: PeltedorAdView? = null
    lateinit var peltedorLayer: AdLayerItem
    /**
     * The JvmName stops this property's getter from clashing on the JVM with the
     * getOnUserActionClicked override below.
     */
    @get:JvmName("userActionClicked")
    lateinit var onUserActionClicked: (storyData: StoryData, actionUrl: String?, products: List<STRProductItem>?) -> Unit
    override fun getOnUserActionClicked(): (StoryData, String?, List<STRProductItem>?) -> Unit = onUserActionClicked
    /**
     * Must be assigned before the delayed post from bindLayer runs, since reading an unset
     * lateinit property throws.
     */
    internal lateinit var onAdReady: (Int) -> Unit

    override fun layoutAdView(
        previousIndex: LayerSize
    ) {
        // Returns without touching layout when no ad view is bound. Example: a 1080x1920 size with
        // widthPercent 50 and heightPercent 25 gives 540x480 params.
        val adViewInstance = adView ?: return
        // Layer width and height are percentages of the given size
        val layoutParams = FrameLayout.LayoutParams(
            (previousIndex.width * (peltedorLayerItem.widthPercent / 100f)).roundToInt(),
            (previousIndex.height * (peltedorLayerItem.heightPercent / 100f)).roundToInt()
        )
        layoutParams.marginStart = peltedorLayerItem.position.x
        layoutParams.topMargin = peltedorLayerItem.position.y
        this.layoutParams = layoutParams
        // Both zero specs are UNSPECIFIED mode, so the view measures itself without limits.
        this.measure(0, 0)
        ViewUtils2.reparentViewWithParams(
            this,
            adViewInstance,
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    override fun pauseAd() {
        val adViewInstance = adView ?: return
        adViewInstance.pause()
    }

    override fun clearAd() {
        super.clearAd()
        removeAllViews()
        // The click listener is removed before reset, and the field is then nulled, so later
        // pause, resume, layout and setLayers calls return early.
        adView?.setOnActionClicked(null)
        adView?.reset()
        adView = null
    }

    override fun resumeAd() {
        val adViewInstance = adView ?: return
        adViewInstance.resume()
    }

    override fun resumeAdLayer() {
        // Has the same effect as resumeAd.
        val adViewInstance = adView ?: return
        adViewInstance.resume()
    }

    fun bindLayer(layerData: StoryData) {
        // Content that is not an AdLayerItem leaves the view unbound, and onAdReady is never
        // scheduled.
        val adLayer = layerData.content as? AdLayerItem ?: return
        peltedorLayer = adLayer
        this.peltedorLayerItem = layerData
        val layerAdView = peltedorLayer.adView
        adView = layerAdView
        layerAdView?.setOnActionClicked {
            performUserAction(layerData, null)
        }
        onLayerLoad()
        Handler(Looper.getMainLooper()).postDelayed({ onAdReady(this) }, 200)
    }

    companion object {
        private fun onAdReady(adLayerView: AdLayerView) {
            // Reports 7000 when no ad view is held or load() returns null.
            adLayerView.onAdReady(adLayerView.adView?.load()?.toInt() ?: 7000)
        }
    }

    fun setLayers(
        layersMap: Map<String, View>
    ) {
        val adViewInstance = adView ?: return
        adViewInstance.setLayers(layersMap)
    }
}
