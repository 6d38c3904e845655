/*
 * Starts share flows from a Context. TextShare sends text to one package or through the system
 * chooser. ImageShare saves a bitmap to MediaStore and shares it through the chooser or to an
 * Instagram story; the saved bitmap may first be merged with a blurred app icon. The chooser flows
 * pass the IntentSender of a broadcast PendingIntent aimed at this app's own package. The chooser
 * fires that sender once a target is picked.
 */
package app.share

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.context.findActivity
import app.pending.PendingIntentFlags

class ShareHelper(private val context: Context) {
    inner class TextShare(private val text: String) {
        fun shareAsText(packageName: String) {
            with(createIntent(packageName)) {
                putExtra(Intent.EXTRA_TEXT, text)
                ContextCompat.startActivity(context, this, null)
            }
        }

        /**
         * code goes through toInt, so a non-numeric string throws NumberFormatException before
         * anything starts; with FLAG_UPDATE_CURRENT a repeated code reuses and updates the same
         * broadcast.
         */
        fun shareViaChooser(code: String) {
            val sendBroadCast = Intent()
            sendBroadCast.setPackage(context.packageName)
            sendBroadCast.action = Intent.ACTION_SEND
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                code.toInt(),
                sendBroadCast,
                PendingIntentFlags.immutable(PendingIntent.FLAG_UPDATE_CURRENT)
            )

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            sendIntent.type = "text/plain"
            // A null title keeps the chooser's default heading.
            val shareIntent = Intent.createChooser(sendIntent, null, pendingIntent.intentSender)
            ContextCompat.startActivity(context, shareIntent, null)
        }
    }

    inner class ImageShare(private val bitmap: Bitmap?) {
        fun shareImage(code: String, showBlur: Boolean) {
            // With showBlur, the app icon is drawn at 125 by 125 and passed to blur(25); otherwise
            // merge gets null.
            val blur = if (showBlur)
                context
                    .packageManager
                    .getApplicationIcon(context.packageName)
                    .toBitmap(125, 125)
                    .blur(25)
            else null

            // bitmap is nullable here, and merge is called on it without a null check.
            val mergedBitmap = bitmap.merge(blur, 0.9f, 0.9f)
            val resolver = context.contentResolver
            // Each call adds a new gallery image titled IMG_ plus the current milliseconds, and
            // the returned URI string is then used as EXTRA_STREAM.
            val insertImage = MediaStore.Images.Media.insertImage(
                resolver,
                mergedBitmap,
                IMG_ + System.currentTimeMillis(), null
            )
            val uri = Uri.parse(insertImage)

            val sendBroadCast = Intent()
            sendBroadCast.setPackage(context.packageName)
            sendBroadCast.action = Intent.ACTION_SEND
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                code.toInt(),
                sendBroadCast,
                PendingIntentFlags.immutable(PendingIntent.FLAG_UPDATE_CURRENT)
            )

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            sendIntent.type = "image/*"
            val shareIntent = Intent.createChooser(sendIntent, null, pendingIntent.intentSender)
            ContextCompat.startActivity(context, shareIntent, null)
        }

        /**
         * Skips the chooser and sends the same merged, gallery-saved image straight to Instagram's
         * add-to-story action.
         */
        fun shareToInstagramStory(sourceApplication: String, showBlur: Boolean) {
            val blur = if (showBlur)
                context
                    .packageManager
                    .getApplicationIcon(context.packageName)
                    .toBitmap(125, 125)
                    .blur(25)
            else null

            val mergedBitmap = bitmap.merge(blur, 0.9f, 0.9f)
            val resolver = context.contentResolver

            val uri = Uri.parse(
                MediaStore.Images.Media.insertImage(
                    resolver,
                    mergedBitmap,
                    IMG_ + System.currentTimeMillis(), null
                )
            )

            val intent = Intent("com.instagram.share.ADD_TO_STORY")
            // Read access is granted both by this flag and by grantUriPermission to the Instagram
            // package, so the receiver can open the content URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.setDataAndType(uri, "image/jpeg")
            intent.putExtra("source_application", sourceApplication)
            // Nothing starts unless findActivity resolves the context to an activity, although the
            // image is already saved by then.
            context.findActivity()?.run {
                grantUriPermission(INSTAGRAM, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
            }
        }
    }

    private companion object {
        const val IMG_ = "IMG_"
        const val INSTAGRAM = "com.instagram.android"
    }
}
