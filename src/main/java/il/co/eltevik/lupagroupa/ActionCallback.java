/*
 * Callback run when the user taps a dialog button.
 */
package il.co.eltevik.lupagroupa;

/**
 * Dialog callback.
 */
public interface ActionCallback {
    void onConfirm();
}
