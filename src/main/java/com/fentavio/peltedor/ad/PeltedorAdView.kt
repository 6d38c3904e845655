package com.fentavio.peltedor.ad

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * An ad shown as a layer of an ad story, provided by the host app's ad network.
 */
abstract class PeltedorAdView(context: Context) : FrameLayout(context) {
    /** Loads the ad; returns how long it plays, in ms, or null when unknown. */
    abstract fun load(): Long?

    abstract fun pause()

    abstract fun resume()

    abstract fun reset()

    /** Called with null to stop reporting clicks. */
    abstract fun setOnActionClicked(onActionClicked: (() -> Unit)?)

    /** The other layers of the story by role, e.g. "cta", for the ad to take over. */
    abstract fun setLayers(layers: Map<String, View>)
}
