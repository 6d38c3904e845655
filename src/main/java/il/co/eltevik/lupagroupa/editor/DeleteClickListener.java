/*
 * Handles taps on the stack sheet's delete button by showing dialogs through the owner's main
 * activity. When the sheet's listener is ready, it asks the user to confirm deleting the selected
 * count; on yes it hands removeList to the listener and clears the selection. Otherwise it shows a
 * not-ready notice with a single OK button.
 */
package il.co.eltevik.lupagroupa.editor;

import android.view.View;

import il.co.eltevik.lupagroupa.StringIds2;

@SuppressWarnings("CodeBlock2Expr")
public class DeleteClickListener implements View.OnClickListener {
    public final PageStackSheetFragment sheet;

    public DeleteClickListener(PageStackSheetFragment sheet) {
        this.sheet = sheet;
    }


    @Override
    public void onClick(View v) {
        // With no listener the tap does nothing.
        if (sheet.listener != null) {
            if (sheet.listener.isReady()) {
                sheet.owner.getMainActivity().showConfirmDialog(
                        sheet.owner.getString(StringIds2.delete_photos_confirm, sheet.removeList.size()),
                        null,
                        sheet.owner.getString(StringIds2.delete_photos_yes),
                        sheet.owner.getString(StringIds2.delete_photos_no),
                        () -> {
                            // Checked again because this runs only once the user confirms, and by
                            // then the listener field can be null.
                            if (sheet.listener != null) {
                                sheet.listener.setRemoveList(sheet.removeList);
                                // Runs after setRemoveList because clearSelection empties
                                // removeList.
                                PageStackSheetFragment.callClearSelection(sheet);
                            }
                        },
                        null);
            } else {
                sheet.owner.getMainActivity().showConfirmDialog(
                        sheet.owner.getString(StringIds2.not_ready_title),
                        sheet.owner.getString(StringIds2.not_ready_message),
                        sheet.owner.getString(StringIds2.not_ready_ok),
                        null,
                        null,
                        null);
            }
        }

    }
}
