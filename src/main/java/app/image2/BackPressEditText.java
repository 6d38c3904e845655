/*
 * Keeps the soft keyboard in step with this field's focus, and lets a caller take the back key
 * before the input method handles it. Each focus change stores the new state in hasFocused and
 * posts syncKeyboardVisibility. That method compares the stored focus with keyboardShown and
 * toggles the input method only when the two differ. onKeyPreIme passes back-key releases to the
 * optional onBackPressed callback.
 */
package app.image2;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import kotlin.jvm.functions.Function0;

import widget.FocusAwareEditText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import util.ContextActivityKt;

public final class BackPressEditText extends FocusAwareEditText {

    /**
     * Focus state last reported to the focus listener, read back through getHasFocused.
     */
    public boolean hasFocused;
    /**
     * Records what this view last asked the keyboard to do. toggleSoftInput flips visibility, so
     * this flag must match the real state or a later toggle would do the opposite of what is
     * meant.
     */
    public boolean keyboardShown;

    @Nullable
    public Function0<Boolean> onBackPressed;

    public BackPressEditText(@NotNull Context context) {
        super(context);
        // The handler receives this view rather than v, so the static method updates this
        // instance's fields.
        setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(this, v, hasFocus));
    }

    public static final void onFocusChanged(BackPressEditText view, View v, boolean hasFocus) {
        view.hasFocused = hasFocus;
        // The sync is posted to the view's queue rather than run inline, so it runs after the
        // current focus change has been dispatched.
        view.post(() -> syncKeyboardVisibility(view));
    }

    @Nullable
    public final Function0<Boolean> getOnBackPressed() {
        return this.onBackPressed;
    }

    public final void setOnBackPressed(@Nullable Function0<Boolean> value) {
        this.onBackPressed = value;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NotNull KeyEvent event) {
        // Only the back key's release is handled here; presses and all other keys get the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK
                || event.getAction() != KeyEvent.ACTION_UP) {
            return super.onKeyPreIme(keyCode, event);
        }

        // The callback's answer is returned, and true consumes the event. With no callback, or a
        // null answer, it returns false so the input method and window handle back as usual.
        Function0<Boolean> listener = this.onBackPressed;
        if (listener != null) {
            Boolean result = listener.invoke();
            if (result != null) {
                return result;
            }
        }

        return false;
    }

    /**
     * The keyboard is toggled only on a mismatch. Focused with the flag false shows it and sets
     * the flag; unfocused with the flag true hides it and clears the flag. The flag changes even
     * when no input manager is found.
     */
    public static final void syncKeyboardVisibility(BackPressEditText view) {
        final boolean hasFocus = view.getHasFocused();
        final boolean keyboardShown = view.keyboardShown;
        if (hasFocus) {
            if (!keyboardShown) {
                view.keyboardShown = true;
                InputMethodManager inputMethodManager = view.getInputMethodManager();
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        } else {
            if (keyboardShown) {
                view.keyboardShown = false;
                InputMethodManager inputMethodManager = view.getInputMethodManager();
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        }
    }

    private InputMethodManager getInputMethodManager() {
        // The service is looked up on the activity found for the context. The result is null when
        // no activity is found or the service is not an InputMethodManager.
        Activity activity = ContextActivityKt.findActivity(getContext());
        Object input = activity == null ? null : activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return input instanceof InputMethodManager ? (InputMethodManager) input : null;
    }

    public final boolean getHasFocused() {
        return hasFocused;
    }
}
