package dataprocessing

import com.fentavio.peltedor.data.PeltedorGroupItem
import model.NudgeConfig
import sync.SynchronizedValue

/**
 * The nudge groups of the last update, kept out of the view list until placeNudgeItems.
 */
internal class NudgeState {
    val data = SynchronizedValue<NudgeData?>(null)
}

internal class NudgeData(
    val config: NudgeConfig?,
    val groups: List<PeltedorGroupItem>
)
