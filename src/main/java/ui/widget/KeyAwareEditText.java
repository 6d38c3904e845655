/*
 * Text field subclass inflated from layout XML through its two-argument constructor. Focus
 * changes, pre-IME keys, editor actions and key-down events all reach AppCompatEditText, and
 * setListener keeps nothing it is given.
 */
package ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Every override passes the event and the result to AppCompatEditText unchanged.
 */
public class KeyAwareEditText extends AppCompatEditText {
    public KeyAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);


    }


    public void setListener(EditorListener listener) {

    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Matches a Back press before the input method handles it; the outcome still comes from
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {

        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface EditorListener {

    }

}
