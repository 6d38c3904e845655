package compat;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme lookups for screens.
 */
public final class ActivityStarter {

    /**
     * The colour the context's theme gives the attribute, or 0 when the theme has none; a colour
     * resource (as the sign-up screen passes its link colour) is that colour.
     */
    public static int resolveThemeColor(Context context, int attrId) {
        if ("color".equals(context.getResources().getResourceTypeName(attrId))) {
            return context.getColor(attrId);
        }
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
