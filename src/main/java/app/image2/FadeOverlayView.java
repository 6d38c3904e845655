/*
 * Loading indicator that shows a separate target view only when loading outlasts a delay, and
 * hides it at once. Both paths go through one handler on the main looper, so hideLoading can
 * cancel a show that has not fired yet.
 */
package app.image2;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import loading.LoadingView;

import org.jetbrains.annotations.NotNull;

public final class FadeOverlayView extends LoadingView {
    @NotNull
    public final View target;
    @NotNull
    public final Handler handler;

    public FadeOverlayView(@NotNull View targetView, @NotNull Context context) {
        super(context, null, 0, 6);
        this.target = targetView;
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public void hideLoading() {
        // Passing null removes every pending callback on this handler, so a hide within 500 ms
        // keeps the target from ever appearing.
        handler.removeCallbacksAndMessages(null);
        target.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showLoading() {
        // Shows the target after a 500 ms delay.
        handler.postDelayed(() -> showTarget(this), 500L);
    }

    /* Doesn't check if it is already visible. */
    public static final void showTarget(FadeOverlayView overlay) {
        overlay.target.setVisibility(View.VISIBLE);
    }
}
