package app.image2;

import android.view.View;
import android.widget.Button;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LabelAccessibilityDelegate extends androidx.core.view.a_2 {

    @NotNull
    public final Function1<View, String> labelProvider;

    public LabelAccessibilityDelegate(@NotNull Function1<? super View, String> labelProvider) {
        super();
        // The function is only ever called with a View, so narrowing its parameter type is
        // sufficient.
        this.labelProvider = (Function1<View, String>)(labelProvider);
    }

    @Override
    public void g(@Nullable View view, @Nullable t0.o_2 info) {
        super.g(view, info);
        if (info != null) {
            info.m0(Button.class.getName());
        }

        if (info != null) {
            info.p0(null);
        }

        // The label is recomputed each time, so it follows the view's current state.
        if (view == null || info == null) {
            return;
        }
        info.q0(this.labelProvider.invoke(view));
    }
}
