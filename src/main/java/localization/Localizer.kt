package localization

import android.content.Context

/**
 * The texts the story layers show around the story's own content, in the app's language.
 */
internal class Localizer(private val context: Context) {
    fun text(resId: Int, vararg args: Any): String = context.getString(resId, *args)
}
