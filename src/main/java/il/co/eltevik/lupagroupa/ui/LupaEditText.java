/*
 * Extends a font-aware EditText so that one EditDoneListener hears when editing ends. The triggers
 * are a back key release seen before the IME, an editor action, an Enter key press or loss of
 * focus. Focus changes also drive the hint and keyboard: gaining focus hides the hint and shows
 * the soft keyboard, and losing focus restores the hint. These paths overlap, so a single edit can
 * produce several onEditDone calls. setInputFilters installs context-text, blocked-character and
 * maximum-length filters together.
 */
package il.co.eltevik.lupagroupa.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.cydero.fontain.views.FontEditText;

import il.co.eltevik.filters.BlockedCharsInputFilter;
import il.co.eltevik.filters.ContextTextInputFilter;
import il.co.eltevik.filters.MaxLengthInputFilter;

public class LupaEditText extends FontEditText {

    /**
     * Holds the hint while the field has focus, so it can be put back when focus is lost.
     */
    private CharSequence savedHint;
    private EditDoneListener listener;

    public LupaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LupaEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Action 1 is KeyEvent.ACTION_UP, so the listener fires on release only. The event is
        // still passed to the superclass so the IME handles back as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == 1) {

            if (listener != null) {

                Log.v("LupaEditText", "onEditDone onKeyPreIme");

                listener.onEditDone();

            }

        }

        return super.onKeyPreIme(keyCode, event);

    }

    public void setListener(EditDoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEditorAction(int actionCode) {

        if (listener != null) {

            Log.v("LupaEditText", "onEditDone onEditorAction actionCode = " + actionCode);

            listener.onEditDone();

        }

        // The listener runs before the default handling, which for some actions moves focus and so
        // also triggers onFocusChanged.
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Reacts only to the Enter press. The super call still lets the view process the key
        // itself.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            if (listener != null) {

                Log.v("LupaEditText", "onEditDone onKeyDown");

                listener.onEditDone();

            }

        }

        return super.onKeyDown(keyCode, event);

    }

    public void showKeyboard() {

        // Taking focus in touch mode gives showSoftInput a focused view to attach the keyboard to.
        requestFocusFromTouch();

        InputMethodManager lManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

    }

    public void hideKeyboard() {

        // Clearing focus calls onFocusChanged(false) right away, so onEditDone runs before the
        // keyboard is hidden.
        clearFocus();

        InputMethodManager lManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Called for both gaining and losing focus, before the hint and keyboard handling below.
        if (listener != null) {
            listener.onFocusChange(focused);
        }

        if (focused) {

            savedHint = getHint();
            setHint("");
            showKeyboard();

        } else {

            setHint(savedHint);

            if (listener != null) {

                Log.v("LupaEditText", "onEditDone onFocusChanged");

                listener.onEditDone();

            }

        }

    }

    public interface EditDoneListener {
        void onEditDone();
        void onFocusChange(boolean hasFocus);
    }

    public void setInputFilters(int maxLength, String language) {
        // The filters run in array order, each on the previous one's output, so the length cap
        // applies last to the already filtered text.
        setFilters(new InputFilter[] {
                new ContextTextInputFilter(getContext(), language),
                new BlockedCharsInputFilter(),
                new MaxLengthInputFilter(maxLength)});
    }

}
