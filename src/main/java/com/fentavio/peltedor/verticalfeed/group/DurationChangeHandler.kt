/*
 * Stores a reported duration on the group's current item, or clears it on null, then refreshes the
 * group.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class DurationChangeHandler(private val group: VerticalFeedGroupView) : (Int?) -> Unit {

    override fun invoke(duration: Int?) {
        val groupItem = group.currentGroupItemData()
        groupItem?.duration = duration?.toLong()
        group.refreshGroup()
    }
}
