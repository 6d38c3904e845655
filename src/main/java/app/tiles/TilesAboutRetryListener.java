/*
 * Dialog callback for the tiles about screen that, on confirm, navigates back through the
 * fragment's screen manager.
 */
package app.tiles;

import il.co.eltevik.lupagroupa.ActionCallback;

public class TilesAboutRetryListener implements ActionCallback {
    public final TilesAboutFragment fragment;

    public TilesAboutRetryListener(TilesAboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        fragment.getScreenManager().goBack();
    }
}
