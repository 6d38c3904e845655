/*
 * Handles a tap on the stack's remove button. When the panel has a listener that reports ready, it
 * asks for confirmation with the number of marked images, and on confirm it hands the marks to the
 * listener and reloads the panel. When the listener is not ready, an informational dialog with a
 * single OK button is shown and nothing changes. With no listener the tap does nothing.
 */
package il.co.eltevik.lupagroupa.editor;

import android.view.View;

import il.co.eltevik.lupagroupa.ActionCallback;

import il.co.eltevik.lupagroupa.StringIds2;

public class ConfirmDeleteClickListener implements View.OnClickListener {

    private final ImageStackPanel panel;

    public ConfirmDeleteClickListener(ImageStackPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        if (panel.listener != null) {
            boolean ready = panel.listener.isReady();
            if (ready) {
                panel.owner.getMainActivity().showConfirmDialog(panel.owner.getString(StringIds2.remove_images_confirm, panel.removeList.size()),
                        null, panel.owner.getString(StringIds2.remove_images_yes), panel.owner.getString(StringIds2.remove_images_no), new ActionCallback() {
                            @Override
                            public void onConfirm() {
                                // The listener is checked again because it may have been cleared
                                // while the dialog was open. setRemoveList runs before reload
                                // because reload empties removeList.
                                if (panel.listener != null) {
                                    panel.listener.setRemoveList(panel.removeList);
                                    panel.reload();
                                }
                            }
                        }, null);
            } else {
                panel.owner.getMainActivity().showConfirmDialog(panel.owner.getString(StringIds2.stack_not_ready_title),
                        panel.owner.getString(StringIds2.stack_not_ready_message), panel.owner.getString(StringIds2.stack_not_ready_ok), null,
                        null, null);
            }
        }
    }
}
