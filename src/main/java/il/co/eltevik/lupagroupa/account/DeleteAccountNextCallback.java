package il.co.eltevik.lupagroupa.account;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.Loggy;

/**
 * Runs when the user acknowledges the account-deleted dialog. It logs the fragment's debug mode
 * and then asks the main activity to log out unless the mode is PWD or STAY. It reads debugMode at
 * confirm time rather than when it is constructed.
 */
class DeleteAccountNextCallback implements ActionCallback {
    
    private final DeleteAccountFragment fragment;
    DeleteAccountNextCallback(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onConfirm() {
        Loggy.debug(DeleteAccountFragment.TAG,"startRequest.next: ["+fragment.debugMode+"] ok");
        // only the real flow and the simulated log-out leave the account screen
        if (fragment.debugMode != DeleteAccountFragment.DebugMode.NONE
                && fragment.debugMode != DeleteAccountFragment.DebugMode.OUT) {
            return;
        }
        fragment.getMainActivity().logout();
    }
}
