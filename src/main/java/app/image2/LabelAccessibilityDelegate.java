/*
 * Accessibility delegate that announces a view as a button. Its spoken label comes from a function
 * called with the view each time node info is built.
 */
package app.image2;

import android.view.View;
import android.widget.Button;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LabelAccessibilityDelegate extends androidx.core.view.AccessibilityDelegateCompat {

    @NotNull
    public final Function1<View, String> labelProvider;

    public LabelAccessibilityDelegate(@NotNull Function1<? super View, String> labelProvider) {
        super();
        this.labelProvider = (Function1<View, String>)(labelProvider);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@Nullable View view, @Nullable androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        if (info != null) {
            info.setClassName(Button.class.getName());
        }

        if (info != null) {
            // Clears any list-position info that super may have set, so the node is not announced
            // as a collection item.
            info.setCollectionItemInfo(null);
        }

        if (view == null || info == null) {
            return;
        }
        // The provider runs on every node-info request, so the label follows the view's current
        // state. This step is skipped when the view or the info is null.
        info.setContentDescription(this.labelProvider.invoke(view));
    }
}
