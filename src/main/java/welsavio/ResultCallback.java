/*
 * Confirmation handler for the save-success dialog: when confirmed, it passes the fragment and its
 * current dateState to the screen manager's saved-date callback.
 */
package welsavio;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.ScreenManager;

public class ResultCallback implements ActionCallback {

    public final WelsaVioFragment fragment;

    public ResultCallback(WelsaVioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        final ScreenManager screenManager = fragment.getScreenManager();
        screenManager.onWelsaVioSaved(fragment, fragment.dateState);
    }
}
