/*
 * Opens a share dialog for the group's current item, passing its id and title along with the
 * group's share settings, layout direction and listener. The dialog's share actions are routed
 * back to the group.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.content.Context
import com.fentavio.peltedor.storylypresenter.share.ShareDialog

internal class ShareDialogAction(
    private val group: VerticalFeedGroupView,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        ShareDialog(
            group.currentGroupItemData()?.id,
            group.currentGroupItemData()?.title,
            context,
            group.config.share,
            group.config.layoutDirection,
            group.shareListener
        ).apply {
            showCopyLink = false
            onShare = ShareStoryRef(group)
            show()
        }
    }
}
