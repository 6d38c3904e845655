package layer

/** The size, in pixels, a layer is laid out in. */
internal data class LayerSize(val width: Float, val height: Float)
