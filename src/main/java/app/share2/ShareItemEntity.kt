/*
 * Immutable value pairing an icon and a title with a ShareType2.
 */
package app.share2

import com.fentavio.peltedor.storylypresenter.share.ShareType2

data class ShareItemEntity(val icon: Int, val title: String, val storyShareType: ShareType2)
