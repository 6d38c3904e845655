/*
 * Opens a text-editing dialog prefilled with the crop screen's current album caption. On confirm
 * it writes the new text back into that field, hides the field when empty and sends an album
 * analytics event. It holds the CropActivity it was built with and reads that fragment's view and
 * arguments only when clicked.
 */
package il.co.eltevik.lupagroupa;

import android.view.View;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.gallery.GalleryMode;
import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.lupagroupa.ui.TextEditDialogBuilder;

public class EditTextClickListener implements View.OnClickListener {

    private final CropActivity activity;

    public EditTextClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        View cropView = activity.getView();

        String title = ((TextView) cropView.findViewById(R.id.textField)).getText().toString();

        TextEditDialogBuilder builder = new TextEditDialogBuilder(activity.getContext());
        builder.buildDialog(TextEditDialogBuilder.DialogConfig.of(title, TextEditDialogBuilder.Mode.IMAGE_TEXT, text -> {
            // Reads the same argument key that CropActivity uses for its gallery parameters,
            // written here as a literal, so the two strings must stay equal.
            GalleryParameters args = (GalleryParameters) activity.getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
            if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES){
                String eventToken = args.getAlbumParameters().getEventToken();
                activity.getApp().getAnalytics().trackBookPhotoText(eventToken);
            }

            TextView editTextView = (TextView) activity.getView().findViewById(R.id.textField);
            editTextView.setText(text);
            activity.hideIfEmpty(editTextView);
        })).show();
    }
}
