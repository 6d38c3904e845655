/*
 * Makes a view present itself to accessibility services as a button and sends the accessibility
 * click to a chosen target view, which may differ from the view the delegate is attached to.
 */
package app.image2;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import org.jetbrains.annotations.Nullable;

public final class ButtonAccessibilityDelegate extends androidx.core.view.AccessibilityDelegateCompat {

    @Nullable
    public final View target;

    public ButtonAccessibilityDelegate(@Nullable View view) {
        this.target = view;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@Nullable View view, @Nullable androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        // A view with no click listener first gets an empty one, which marks it clickable, so the
        // node info that super builds below includes the click action.
        if (view != null && !view.hasOnClickListeners()) {
            view.setOnClickListener(ButtonAccessibilityDelegate::emptyClickAction);
        }
        super.onInitializeAccessibilityNodeInfo(view, info);
        if (info == null) {
            return;
        }
        info.setClassName(Button.class.getName());
    }

    public static final void emptyClickAction(View view) {

    }

    @Override
    public boolean performAccessibilityAction(@Nullable View view, int action, @Nullable Bundle bundle) {
        // ACTION_CLICK calls performClick on the target. With no target, or for any other action,
        // the default handling runs.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            View target = this.target;
            if (target != null) {
                return target.performClick();
            }
        }

        return super.performAccessibilityAction(view, action, bundle);
    }
}
