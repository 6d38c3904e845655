package com.fentavio.peltedor.data.managers.processing

import dataprocessing.StorylyItem

internal enum class QueueState {
    InQueue,
    Processing,
    Failed
}

/**
 * The data manager's requests, the one being processed first. Callers lock on the queue.
 */
internal class DataQueue {
    val items: MutableList<StorylyItem> = ArrayList()

    var currentItem: StorylyItem? = null
        private set

    /**
     * Drops the waiting requests of the given type, or all waiting ones for null; the request
     * being processed stays.
     */
    fun removeQueuedItems(type: DataSource2?) {
        items.removeAll { it.state == QueueState.InQueue && (type == null || it.type == type) }
    }

    /**
     * Starts the head of the queue when it is waiting and returns it; null when nothing waits.
     */
    fun nextItem(): StorylyItem? {
        val head = items.firstOrNull()
        if (head == null || head.state != QueueState.InQueue) {
            if (head == null) currentItem = null
            return null
        }
        head.state = QueueState.Processing
        currentItem = head
        head.onStart?.invoke()
        return head
    }

    fun failItem(item: StorylyItem?) {
        item?.state = QueueState.Failed
    }
}
