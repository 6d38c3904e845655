/*
 * Presents a view to accessibility services as plain text that offers no click.
 */
package app.image2;

import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.Nullable;

public final class TextAccessibilityDelegate extends androidx.core.view.AccessibilityDelegateCompat {

    @Override
    public void onInitializeAccessibilityNodeInfo(@Nullable View view, @Nullable androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        // If the view has no click listener, an empty one is attached first, which marks it
        // clickable. The node is then reported as a TextView with the click action removed and
        // clickable false, so services offer no action even though touch clicks still work.
        if (view != null && !view.hasOnClickListeners()) {
            view.setOnClickListener(TextAccessibilityDelegate::emptyClickAction);
        }
        super.onInitializeAccessibilityNodeInfo(view, info);
        if (info == null) {
            return;
        }
        info.setClassName(TextView.class.getName());
        info.removeAction(androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
        info.setClickable(false);
    }

    public static final void emptyClickAction(View view) {

    }
}
