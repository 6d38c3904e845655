/*
 * Forwards a requested share type to the group view's shareStory as a one-argument callback.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.storylypresenter.share.StoryShareType

internal class ShareStoryRef(private val receiver: VerticalFeedGroupView) : Function1<StoryShareType, Unit> {
  override fun invoke(p1: StoryShareType) = this.receiver.shareStory(p1)
}
