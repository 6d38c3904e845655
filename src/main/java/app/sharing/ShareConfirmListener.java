/*
 * Confirm callback that leaves the share-link flow through the fragment's screen manager.
 */
package app.sharing;

import il.co.eltevik.lupagroupa.ActionCallback;

public class ShareConfirmListener implements ActionCallback {

    public final ShareLinkFragment fragment;

    public ShareConfirmListener(ShareLinkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        fragment.getScreenManager().exitShareLink();
    }
}
