package app.filelock

import java.util.concurrent.locks.ReentrantLock

/**
 * Serializes work on a named resource with an in-process lock and, optionally, a lock file.
 */
class FileLockGuard(filename: String, useFileLock: Boolean) {

    companion object {
        /**
         * Shared process-wide, so every guard for the same filename gets the same ReentrantLock.
         */
        val locks = mutableMapOf<String, ReentrantLock>()
        val factory = LockFactory()

    }

    private val lock = factory.getOrCreateLock(filename)
    private val fileLock = if (useFileLock) factory.newFileLock(filename) else null

    /**
     * Errors while acquiring the file lock go to [onLockError]; errors from [onLocked] are rethrown.
     */
    fun <T>runLocked(onLocked: () -> T, onLockError: (Throwable) -> Nothing): T {
        // The in-process lock is taken before the file lock, and the outer finally releases it on
        // every path.
        lock.lock()
        var fileLocked = false
        try {
            fileLock?.acquire()
            // Set only after acquiring succeeds. Acquire failures go to onLockError, while
            // failures in onLocked or release are rethrown.
            fileLocked = true
            try {
                return onLocked()
            } finally {
                fileLock?.release()
            }
        } catch (ex: Throwable) {
            if (fileLocked) {
                throw ex
            }
            onLockError(ex)
        } finally {
            lock.unlock()
        }
    }

    /**
     * This factory supports local and inter-process locking
     */
    class LockFactory {
        /**
         * Returns the in-process lock shared by every guard created for [filename].
         */
        fun getOrCreateLock(filename: String): ReentrantLock {
            // There is one factory per process, so this monitor stops two threads from creating
            // different locks for one name.
            synchronized(this) {
                return locks.getOrPut(filename) {
                    ReentrantLock()
                }
            }
        }

        fun newFileLock(filename: String): LockFile {
            return LockFile(filename)
        }
    }
}
