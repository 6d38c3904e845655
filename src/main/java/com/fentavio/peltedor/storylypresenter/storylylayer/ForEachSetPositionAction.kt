/*
 * Action that sets every image view in a component map to the position given at construction.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import peltedor.layer.callbacks.LayerImageView

internal class ForEachSetPositionAction(
    private val value: Long
) : (Map<StoryComponent, LayerImageView>) -> Unit {
    override fun invoke(view: Map<StoryComponent, LayerImageView>) {
        // An empty map makes no calls.
        view.values.forEach { it.setPosition(value) }
    }
}
