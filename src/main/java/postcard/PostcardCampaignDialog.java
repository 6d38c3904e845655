/*
 * Shows the postcard campaign offer as a dialog, filling its title, two text lines, an optional
 * picture and two button labels from the PostcardCampaignDialogData passed through initArguments.
 * The picture loads asynchronously, and its subscription is kept in imageDisposable so it can be
 * disposed when the view is destroyed. The positive button forwards the stored event token and
 * image id to the screen manager to open the checkout. The negative button asks the screen manager
 * to close this dialog.
 */
package postcard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.BaseDialogFragment;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.postcard_campaign.PostcardCampaignDialogData;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;



public class PostcardCampaignDialog extends BaseDialogFragment {

    public Disposable imageDisposable;

    public static void setImageDisposable(PostcardCampaignDialog dialog, Disposable disposable) {
        dialog.imageDisposable = disposable;
    }

    /**
     * Both accessors return the same getScreenManager() result; the positive button uses the first
     * and the negative button the second.
     */
    public static ScreenManager getPrimaryScreenManager(PostcardCampaignDialog dialog) {
        return dialog.getScreenManager();
    }

    public static ScreenManager getSecondaryScreenManager(PostcardCampaignDialog dialog) {
        return dialog.getScreenManager();
    }

    @Override
    public int getLayoutId() {
        return StyleIds.postcard_campaign_dialog;
    }

    /**
     * The data object travels as a Serializable in the arguments bundle and is read back from
     * there in onViewCreated, so this must be called before the view is created.
     */
    public void initArguments(String eventToken, String imageId, PostcardCampaignDialogData dialogData) {
        Bundle args = new Bundle();
        args.putString("EVENT_TOKEN", eventToken);
        args.putString("IMAGE_ID", imageId);
        args.putSerializable("DIALOG_DATA", dialogData);
        setArguments(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        PostcardCampaignDialogData dialogData = (PostcardCampaignDialogData) args.getSerializable("DIALOG_DATA");

        TextView title = view.findViewById(LupaGroupResourceIds.postcard_campaign_title);
        title.setText(dialogData.getTitle());

        TextView text1 = view.findViewById(LupaGroupResourceIds.postcard_campaign_text);
        text1.setText(dialogData.getDescription());

        TextView text2 = view.findViewById(LupaGroupResourceIds.postcard_campaign_subtext);
        text2.setText(dialogData.getSecondaryDescription());

        String image = dialogData.getPictureUrl();
        // An empty or null picture URL skips the load entirely, leaving the image view as the
        // layout defines it.
        if (!TextUtils.isEmpty(image)) {
            imageDisposable = getLupaApplication().getProtocol().loadBitmap(image)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // Clearing the field on either outcome means onDestroyView only
                            // disposes a load that is still in flight.
                            imageDisposable = null;
                            View view2 = getView();
                            // getView can be null at delivery time, in which case the bitmap is
                            // dropped.
                            if (view2 != null) {
                                ImageView image = view2.findViewById(LupaGroupResourceIds.postcard_campaign_image);
                                image.setImageBitmap(bitmap);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable error) throws Exception {
                            imageDisposable = null;
                            Loggy.errorThrowable("PostcardCampaignDialog", "image load error", error);
                        }
                    });
        }

        setupButton(LupaGroupResourceIds.postcard_campaign_positive_button, dialogData.getSubmitButtonText(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tokens are read from the arguments at click time rather than captured earlier;
                // both come from initArguments.
                Bundle args = getArguments();
                String eventToken = args.getString("EVENT_TOKEN");
                String imageId = args.getString("IMAGE_ID");
                getPrimaryScreenManager(PostcardCampaignDialog.this).openPostcardCampaign(PostcardCampaignDialog.this, eventToken, imageId);
            }
        });

        setupButton(LupaGroupResourceIds.postcard_campaign_negative_button, dialogData.getCancelButtonText(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSecondaryScreenManager(PostcardCampaignDialog.this).closePostcardCampaignDialog(PostcardCampaignDialog.this);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (imageDisposable != null) {
            // Disposing stops a pending bitmap from being delivered to this fragment once its view
            // is torn down.
            imageDisposable.dispose();
            imageDisposable = null;
        }
        super.onDestroyView();
    }

}
