package peltedor.layer.callbacks

import android.content.Context
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.StoryData

/**
 * Keeps the layers of the story on a page: on load it reports the layers to add and to remove,
 * and gives each layer its drawing order. It also holds how long the story has played.
 */
internal class LayerMetadataManager(context: Context) {
    lateinit var updateLayersReference: (List<StoryData>, List<StoryData>) -> Unit
    lateinit var metadataPartsCallback: (List<Pair<Int, Float>>) -> Unit

    var currentItem: GroupItemData? = null
    val layers: MutableList<StoryData> = ArrayList()

    /** How long the story has played, in ms. */
    var currentTime: Long = 0
        private set

    fun load(story: GroupItemData) {
        currentItem = story
        val next = story.media?.layers.orEmpty()
        val nextIds = next.map { it.id }.toSet()
        val removed = layers.filter { it.id !in nextIds }
        val added = next.filter { layer -> layers.none { it.id == layer.id } }
        layers.clear()
        layers.addAll(next)
        updateLayersReference(added, removed)
    }

    /** Later layers of the story are drawn over earlier ones. */
    fun zOf(id: String): Float = layers.indexOfFirst { it.id == id }.coerceAtLeast(0).toFloat()

    fun resetTime(time: Long) {
        currentTime = time
    }

    fun updateSessionTime(startTime: Long, endTime: Long) {
        currentTime = endTime - startTime
    }
}
