package com.fentavio.peltedor.analytics

import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.log.PeltedorLogger
import kotlinx.serialization.json.JsonObject

/**
 * Records the component's own events in the log, with the group, story and payload they concern.
 */
internal class AnalyticsTracker {
    fun trackEvent(
        event: AnalyticsEvent,
        group: PeltedorGroupItem?,
        story: GroupItemData?,
        payload: JsonObject? = null
    ) {
        PeltedorLogger.log("event ${event.name} group=${group?.groupId} story=${story?.id} ${payload ?: ""}")
    }
}
