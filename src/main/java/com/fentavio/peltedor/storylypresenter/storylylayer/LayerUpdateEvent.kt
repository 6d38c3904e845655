package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.data.StoryData
import peltedor.layer.callbacks.LayerImageView

/**
 * Takes the view of a layer the story no longer has off the page and out of the presenter's map.
 */
internal class LayerUpdateEvent(
    private val storyData: StoryData,
    private val presenter: PeltedorLayerPresenter
) : (MutableMap<String, LayerImageView>) -> Unit {
    override fun invoke(layers: MutableMap<String, LayerImageView>) {
        val view = layers.remove(storyData.id) ?: return
        view.release()
        presenter.removeView(view)
    }
}
