package app.filelock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts active users of a resource. [block] registers a user unless the gate is closed,
 * [unblock] releases one.
 */
class BlockGate(
    private val closeAction: () -> Unit
) {

    private val blockCount = AtomicInteger(0)
    private val closed = AtomicBoolean(false)

    fun block(): Boolean {
        // The monitor keeps the closed check and the increment together; once closed, nothing is
        // counted and false is returned.
        return synchronized(this) {
            if (!isClosed()) {
                blockCount.incrementAndGet()
                true
            } else {
                false
            }
        }
    }

    fun isClosed() = closed.get()

    /**
     * Throws if called more often than [block].
     */
    fun unblock() {
        synchronized(this) {
            blockCount.decrementAndGet()
            // Checked after decrementing, so the count stays negative when this throws.
            if (blockCount.get() < 0) {
                throw IllegalStateException("Unbalanced call to unblock() detected.")
            }
        }
    }

}
