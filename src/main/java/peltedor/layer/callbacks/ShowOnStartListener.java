/*
 * Opens the control layer's input when the attached animation starts. It prepares the input, shows
 * the input container and send button, keeps the send button disabled, and posts FocusRunnable to
 * the layer view to focus the input field.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;
import android.view.View;

import com.fentavio.peltedor.storylypresenter.storylylayer.ControlLayer;

import org.jetbrains.annotations.NotNull;

public final class ShowOnStartListener implements Animator.AnimatorListener {
    public final ControlLayer layer;

    public ShowOnStartListener(ControlLayer controlLayer) {
        this.layer = controlLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
        ControlLayer.prepareInput(this.layer);
        ControlLayer.getInputContainer(this.layer).setVisibility(View.VISIBLE);
        ControlLayer.getSendButton(this.layer).setVisibility(View.VISIBLE);
        // The button is shown but disabled; ResetOnEndListener re-enables it when a control-layer
        // animation ends.
        ControlLayer.getSendButton(this.layer).setEnabled(false);
        // Posting defers the focus request to a later pass of the main loop, after these
        // visibility changes have taken effect.
        ControlLayer.getLayerView(this.layer).post((Runnable) (new FocusRunnable(this.layer)));
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
