/*
 * Builds a Material alert dialog with a title, an inflated message view and up to two buttons. The
 * most recently built dialog is kept in a static slot shared by all instances. buildDialog
 * configures the builder, dismisses any dialog still in the slot, then creates the new dialog and
 * stores it there. dismissDialog closes and clears whatever the slot holds. Each button handler
 * empties the slot before running its callback, and the dismiss listener clears the slot only if
 * it still holds the closing dialog; the caller shows the returned dialog.
 */
package il.co.eltevik.lupagroupa;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Alert dialog builder
 */
public class ConfirmDialogBuilder extends MaterialAlertDialogBuilder {
    /**
     * Shared by every builder instance, so building a dialog on one instance dismisses and
     * replaces one built on another.
     */
    public static AlertDialog dialog;

    /**
     * Initzialize a dialog builder to show simple alert message.
     * @param context Context.
     */
    public ConfirmDialogBuilder(Context context) {
        super(context);
    }

    public static void setDialog(AlertDialog dialog) {
        ConfirmDialogBuilder.dialog = dialog;
    }

    public AlertDialog buildDialog(CharSequence message,
                                   CharSequence title,
                                   CharSequence positiveButtonText,
                                   CharSequence negativeButtonText,
                                   ActionCallback confirmCallback,
                                   ActionCallback alternateCallback,
                                   DismissCallback dismissCallback,
                                   boolean cancelable) {
        Context context = getContext();

        setCancelable(cancelable);
        setTitle(title);

        // The message sits in a custom layout, and messageText is also captured by the show
        // listener, which copies its typeface to the buttons.
        View messageContent = LayoutInflater.from(context).inflate(StyleIds.u, null);
        TextView messageText = messageContent.findViewById(LupaGroupResourceIds.v1);
        messageText.setText(message);

        setView(messageContent);

        // With a null confirmCallback this handler does nothing itself, so the slot is not cleared
        // from here.
        setPositiveButton(positiveButtonText, (d, w) -> {
            if(confirmCallback != null) {
                dismissDialog();
                confirmCallback.onConfirm();
            }
        });

        if(negativeButtonText != null) {
            setNegativeButton(negativeButtonText, (d, w) -> {
                if(alternateCallback != null) {
                    dismissDialog();
                    alternateCallback.onConfirm();
                }
            });
        } else {
            // Null text and listener, so no negative button carries over from an earlier build on
            // this builder.
            setNegativeButton(null, null);
        }

        setOnDismissListener(
                d -> {
                    if(dismissCallback != null) {
                        dismissCallback.onDismiss();
                    }
                    // Blanks the builder's buttons and drops their listeners, which capture the
                    // callbacks, once this dialog closes.
                    setPositiveButton("", null);
                    setNegativeButton("", null);
                    // Clears the shared slot, if it still holds this dialog, so a later
                    // dismissDialog does not act on this closed dialog.
                    if(dialog == d) {
                        setDialog(null);
                    }
                });

        // At most one dialog lives in the slot; the old one is closed before the new one takes its
        // place.
        dismissDialog();
        dialog = create();
        // Buttons are styled once the dialog is shown: bold, in the message's typeface, at 15 dip.
        dialog.setOnShowListener(
                dialogInterface -> {
                    AlertDialog ad = (AlertDialog) dialogInterface;
                    TextView confirm = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView alternate = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (messageText != null) {
                        Typeface messageTypeface = messageText.getTypeface();

                        if (confirm != null) {
                            confirm.setTypeface(messageTypeface, Typeface.BOLD);
                            confirm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        }

                        if (alternate != null) {
                            alternate.setTypeface(messageTypeface, Typeface.BOLD);
                            alternate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        }
                    }
                });

        return dialog;
    }

    /**
     * Exceptions from dismiss are logged and swallowed, and the slot is cleared either way.
     */
    public void dismissDialog() {
        if(dialog != null) {
            Loggy.error("BaseDialogBuilder", "Dialog already showing dismiss old");
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Loggy.error("BaseDialogBuilder", "Dialog dismiss " + e);
            }
            dialog = null;
        }
    }
}
