package com.fentavio.peltedor

import com.fentavio.peltedor.analytics.PeltedorEvent

/**
 * Callbacks of a PeltedorView; all run on the main thread.
 */
interface PeltedorListener {
    fun peltedorLoaded(peltedorView: PeltedorView, storyGroupList: List<StoryGroup>, dataSource: PeltedorDataSource)

    fun peltedorLoadFailed(peltedorView: PeltedorView, errorMessage: String)

    fun peltedorEvent(peltedorView: PeltedorView, event: PeltedorEvent, storyGroup: StoryGroup?, story: Story?, storyComponent: StoryComponent?)

    fun peltedorSizeChanged(peltedorView: PeltedorView, size: Pair<Int, Int>)

    fun peltedorUserInteracted(peltedorView: PeltedorView, storyGroup: StoryGroup, story: Story, storyComponent: StoryComponent)

    fun peltedorActionClicked(peltedorView: PeltedorView, story: Story)

    fun peltedorStoryShown(peltedorView: PeltedorView)

    fun peltedorStoryShowFailed(peltedorView: PeltedorView, errorMessage: String)

    fun peltedorStoryDismissed(peltedorView: PeltedorView)
}
