package peltedor.layer.callbacks

/**
 * The part of a story page that layers are placed in: its size (width, height) and its top left
 * corner, in pixels.
 */
internal data class SafeFrame(
    val width: Pair<Float, Float>,
    val topLeftPoint: Pair<Float, Float>
)
