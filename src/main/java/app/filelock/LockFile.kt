/*
 * Holds an OS-level exclusive lock on a ".lck" file through a FileChannel: acquire opens and locks
 * it, and release closes the channel, which frees the lock.
 */
package app.filelock

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel

/**
 * Inter-process lock held on a ".lck" file next to the given path.
 */
class LockFile(filename: String) {

    private val path = "$filename.lck"
    private var channel: FileChannel? = null

    fun acquire() {
        // A repeated acquire while the lock is held does nothing.
        if (channel == null) {
            try {
                val file = File(path)
                file.parentFile?.mkdirs()
                channel = FileOutputStream(file).channel
                channel?.lock()
            } catch (ex: Throwable) {
                channel?.close()
                // Clearing the channel lets a later acquire try again.
                channel = null
                throw IllegalStateException("Unable to lock file: '$path'.", ex)
            }
        }
    }

    fun release() {
        val channel = channel ?: return

        try {
            channel.close()
        } finally {
            this.channel = null
        }

    }

}
