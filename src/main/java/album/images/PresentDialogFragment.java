/*
 * Dialog that shows an image and a button opening a link, set up from the PresentDialogData that
 * setData puts in the arguments. onCreate reads the data back, so setData has to be called before
 * the dialog is created. onViewCreated then shapes the image area by the data's ratio, loads the
 * image URL or hides the image, and styles the button. The button opens its URL with a view intent
 * and dismisses the dialog, while the close view only dismisses it.
 */
package album.images;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.button.MaterialButton;

import il.co.eltevik.lupagroupa.BaseDialogFragment;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.PresentDialogData;
import il.co.eltevik.view.RatioRelativeLayout;

public class PresentDialogFragment extends BaseDialogFragment {

    private static final String ARG_PRESENT_DIALOG_DATA = "ARG_PRESENT_DIALOG_DATA";
    private static final String PRESENT_TAG = "PresentDialog";

    public PresentDialogData data;

    /**
     * Kept in the arguments so the data survives when the fragment is recreated.
     */
    public void setData(PresentDialogData data) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRESENT_DIALOG_DATA, data);
        setArguments(args);
    }

    @Override
    public int getLayoutId() {
        return StyleIds.dialogPresent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = (PresentDialogData) getArguments().getSerializable(ARG_PRESENT_DIALOG_DATA);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RatioRelativeLayout imgLayout = view.findViewById(LupaGroupResourceIds.presentImageLayout);
        // The image area takes its shape from the data's ratio before any image loads.
        imgLayout.setAspectRatio(data.getRatio(), 0);

        NetworkImageView image = view.findViewById(LupaGroupResourceIds.presentImage);
        String imgUrl = data.getImageUrl();
        // TextUtils.isEmpty is true for both null and empty strings, and in either case the image
        // view is hidden instead of loaded.
        if (!TextUtils.isEmpty(imgUrl)) {
            image.setImageUrl(imgUrl, getLupaApplication().getAppComponent().getProductCardCache().getImageLoader());
        } else {
            image.setVisibility(View.GONE);
        }
        View closeView = view.findViewById(LupaGroupResourceIds.presentClose);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        MaterialButton openBtn = view.findViewById(LupaGroupResourceIds.presentButton);
        // Without button text, the label from the layout stays.
        if (!TextUtils.isEmpty(data.getButtonText())) {
            openBtn.setText(data.getButtonText());
        }

        if(!TextUtils.isEmpty(data.getButtonBgColor())) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB, so #FF0000 gives opaque
            // red, and it throws IllegalArgumentException for strings it cannot parse.
            int color = Color.parseColor(data.getButtonBgColor());
            openBtn.setBackgroundColor(color);
        }

        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenLinkClicked();
            }
        });
    }

    private void onOpenLinkClicked() {
        Loggy.debug(PRESENT_TAG, "onBtnPressed: msg: " + data);
        // ACTION_VIEW lets the system choose an activity that can show the URL.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(data.getButtonUrl())));
        // Dismisses only when the fragment is shown as a dialog; when it is embedded as a plain
        // fragment it stays.
        if (getShowsDialog()) {
            dismiss();
        }
    }
}
