package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import com.android.volley.RequestQueue
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.WidgetContent

/** A text card drawn over the story. */
internal class EditFlowBase(
    context: Context,
    imageProvider: RequestQueue,
    peltedorGroupItem: PeltedorGroupItem?
) : LayerItem2(context) {

    override fun update(storyData: StoryData) {
        super.update(storyData)
        addText((storyData.content as WidgetContent).text, Color.BLACK, Color.WHITE)
        onLayerLoad()
    }
}
