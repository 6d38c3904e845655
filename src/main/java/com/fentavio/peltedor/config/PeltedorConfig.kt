package com.fentavio.peltedor.config

import com.fentavio.peltedor.PeltedorLayoutDirection
import com.fentavio.peltedor.config.styling.story.PeltedorStoryStyling

/**
 * @property group group list styling; iconThematicImageLabel picks one of a group's thematic
 * icons
 * @property story story player styling
 */
class PeltedorConfig private constructor(
    customParameter: String?,
    labels: Set<String>?,
    isTestMode: Boolean,
    layoutDirection: PeltedorLayoutDirection,
    network: PeltedorNetworkConfig,
    internal val story: PeltedorStoryStyling,
    internal val group: GroupStyling
) : STRConfig(customParameter, labels, isTestMode, layoutDirection, network, emptyMap(), PeltedorProductConfig()) {

    class GroupStyling(val iconThematicImageLabel: String? = null)

    class Builder {
        private var customParameter: String? = null
        private var labels: Set<String>? = null
        private var isTestMode: Boolean = false
        private var layoutDirection: PeltedorLayoutDirection = PeltedorLayoutDirection.LTR
        private var network: PeltedorNetworkConfig = PeltedorNetworkConfig.Builder().build()
        private var story: PeltedorStoryStyling = PeltedorStoryStyling.Builder().build()

        fun setCustomParameter(customParameter: String?): Builder = apply { this.customParameter = customParameter }

        fun setLabels(labels: Set<String>?): Builder = apply { this.labels = labels }

        fun setTestMode(isTestMode: Boolean): Builder = apply { this.isTestMode = isTestMode }

        fun setLayoutDirection(layoutDirection: PeltedorLayoutDirection): Builder = apply { this.layoutDirection = layoutDirection }

        fun setNetworkConfig(network: PeltedorNetworkConfig): Builder = apply { this.network = network }

        fun setStoryStyling(story: PeltedorStoryStyling): Builder = apply { this.story = story }

        fun build(): PeltedorConfig =
            PeltedorConfig(customParameter, labels, isTestMode, layoutDirection, network, story, GroupStyling())
    }
}
