package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import peltedor.layer.callbacks.LayerImageView

/**
 * A layer drawn over the story's picture; pictures of the page taken for sharing hold only these.
 */
internal abstract class LayerItem2(context: Context) : LayerImageView(context)
