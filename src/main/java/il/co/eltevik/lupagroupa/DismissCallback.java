/*
 * Callback that ConfirmDialogBuilder runs from a dialog's dismiss listener.
 */
package il.co.eltevik.lupagroupa;

/**
 * Dialog callback.
 */
public interface DismissCallback {
    void onDismiss();
}
