package app.image2;

import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes the view as text; the empty listener makes it clickable.
 */
public final class TextAccessibilityDelegate extends androidx.core.view.a_2 {

    @Override
    public void g(@Nullable View view, @Nullable t0.o_2 info) {
        // Only set when the view has no listener, so an existing one is kept.
        if (view != null && !view.hasOnClickListeners()) {
            view.setOnClickListener(TextAccessibilityDelegate::emptyClickAction);
        }
        super.g(view, info);
        if (info == null) {
            return;
        }
        info.m0(TextView.class.getName());
        info.f0(t0.o_2.a_2.i);
        info.n0(false);
    }

    public static final void emptyClickAction(View view) {

    }
}
