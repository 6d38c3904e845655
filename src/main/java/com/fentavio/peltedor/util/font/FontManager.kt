package com.fentavio.peltedor.util.font

import android.content.Context
import android.graphics.Typeface
import com.fentavio.peltedor.log.PeltedorLogger
import com.fentavio.peltedor.util.toBase64
import com.fentavio.peltedor.util.toMD5
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Downloads the fonts the stories name into the app's files, once each, and keeps their typefaces
 * by url.
 */
internal class FontManager(private val context: Context) {

    /**
     * Calls onLoaded when every font is loaded or has failed; a failed font is only logged.
     */
    fun load(fonts: List<String>, onLoaded: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val dir = File(context.filesDir, "stryly-fonts").apply { mkdirs() }
            fonts.filter { it !in typefaces }.forEach { url ->
                try {
                    val file = File(dir, url.toMD5().toBase64().replace('/', '_'))
                    if (!file.exists()) {
                        val part = File(dir, file.name + ".part")
                        URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                        part.renameTo(file)
                    }
                    typefaces[url] = Typeface.createFromFile(file)
                } catch (e: Exception) {
                    PeltedorLogger.warn("Font could not be loaded: $url ${e.message}")
                }
            }
            onLoaded()
        }
    }

    companion object {
        val typefaces: MutableMap<String, Typeface> = java.util.concurrent.ConcurrentHashMap()
    }
}
