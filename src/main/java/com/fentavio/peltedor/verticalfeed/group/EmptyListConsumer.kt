/*
 * Accepts a list of feed items and discards it without action.
 */
package com.fentavio.peltedor.verticalfeed.group

internal object EmptyListConsumer : (List<VerticalFeedItem>) -> Unit {
    override fun invoke(p1: List<VerticalFeedItem>) {
    }
}
