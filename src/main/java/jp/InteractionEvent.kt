package jp

import kotlinx.serialization.json.JsonObject

/** The details of a user's interaction with a story layer, as sent with its event. */
internal typealias InteractionEvent = JsonObject
