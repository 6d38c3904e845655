/*
 * Static helpers that move a child view into a new parent, attach compat accessibility delegates,
 * give a view accessibility focus, and hide a subtree from accessibility services. The two
 * reparent helpers share the same detach-then-add steps and differ only in whether layout params
 * are passed.
 */
package app.image2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ViewUtils2 {

    @NotNull
    public static final View focusForAccessibility(@NotNull View view) {
        // Focus is requested before the selected event is sent. The same view is returned so calls
        // can be chained.
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        return view;
    }

    public static final void setAccessibilityDelegate(@NotNull View view, @NotNull AccessibilityDelegateCompat delegate) {
        ViewCompat.setAccessibilityDelegate(view, delegate);
    }

    public static final void reparentView(@NotNull ViewGroup group, @Nullable View child) {
        ViewParent parent;
        ViewParent viewParent = child == null ? null : child.getParent();
        // Only a ViewGroup parent is detached from; a null child, or a parent of another type,
        // skips the removal.
        if (viewParent instanceof ViewGroup) {
            parent = viewParent;
        } else {
            parent = null;
        }

        ViewGroup parentGroup = (ViewGroup) parent;
        if (parentGroup != null) {
            // Android's addView throws when the child still has a parent, so it is removed first.
            // A child that was already in group ends up re-added at the end.
            parentGroup.removeView(child);
        }

        group.addView(child);
    }

    public static final void reparentViewWithParams(@NotNull ViewGroup group, @Nullable View child, @NotNull ViewGroup.LayoutParams layoutParams) {
        ViewParent parent;
        ViewParent viewParent = child == null ? null : child.getParent();
        if (viewParent instanceof ViewGroup) {
            parent = viewParent;
        } else {
            parent = null;
        }

        ViewGroup parentGroup = (ViewGroup) parent;
        if (parentGroup != null) {
            parentGroup.removeView(child);
        }

        // Same steps as reparentView, but the given layout params replace the child's current
        // ones.
        group.addView(child, layoutParams);
    }

    public static final void hideFromAccessibility(@NotNull View view) {
        // Hides the view and all its descendants.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
}
