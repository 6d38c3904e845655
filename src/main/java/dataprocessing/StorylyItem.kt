package dataprocessing

import com.fentavio.peltedor.data.managers.processing.DataSource2
import com.fentavio.peltedor.data.managers.processing.QueueState

/**
 * A processing request in the data manager's queue.
 */
internal class StorylyItem(
    var state: QueueState,
    val type: DataSource2,
    val onStart: (() -> Unit)?,
    val onComplete: (() -> Unit)?,
    var next: StorylyItem?
)
