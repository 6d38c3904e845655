package com.fentavio.peltedor.verticalfeed.config

import com.fentavio.peltedor.PeltedorLayoutDirection
import com.fentavio.peltedor.config.PeltedorNetworkConfig
import com.fentavio.peltedor.config.PeltedorProductConfig
import com.fentavio.peltedor.config.STRConfig
import com.fentavio.peltedor.verticalfeed.PeltedorVerticalFeedGroupOrder

/**
 * The config of the vertical feed; the data manager reads its group order and thematic icon label.
 */
class PeltedorVerticalFeedConfig(
    customParameter: String?,
    labels: Set<String>?,
    isTestMode: Boolean,
    layoutDirection: PeltedorLayoutDirection,
    network: PeltedorNetworkConfig,
    internal val group: GroupStyling
) : STRConfig(customParameter, labels, isTestMode, layoutDirection, network, emptyMap(), PeltedorProductConfig()) {

    class GroupStyling(
        val iconThematicImageLabel: String? = null,
        val groupOrder: PeltedorVerticalFeedGroupOrder = PeltedorVerticalFeedGroupOrder.BySeenState
    )
}
