package sync

/**
 * A value shared between the processing coroutine and the UI thread; every access locks on this
 * holder.
 */
internal class SynchronizedValue<T>(@Volatile var value: T) {

    fun get(): T = synchronized(this) { value }

    fun set(newValue: T) {
        synchronized(this) { value = newValue }
    }

    /**
     * Runs block with the value while holding the lock and returns its result.
     */
    fun <R> read(block: (T) -> R): R = synchronized(this) { block(value) }
}
