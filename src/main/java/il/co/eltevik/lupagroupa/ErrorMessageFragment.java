/*
 * Shows a server-sent custom error message full screen, with an optional image, title, confirm
 * button and cancel button, and turns button taps into screen actions. setMessageArgs stores the
 * message and the exit flag in the arguments; onCreate reads them back, and onViewCreated fills
 * the views from the message. Each button passes the message's action string to handleAction,
 * which acts on exit, cancel and store. An image load runs while the view exists and is cancelled
 * when the view is destroyed.
 */
package il.co.eltevik.lupagroupa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import app.image.BitmapProcessor;
import image.ImageLoader;
import il.co.eltevik.protocol.common.ProtocolErrorCustomMessage;
import il.co.eltevik.view.RatioRelativeLayout;

public class ErrorMessageFragment extends BaseFragment {

    public ImageLoader imageRequest;
    public ProtocolErrorCustomMessage message;
    public boolean exitOnAction;

    public final void onCancelClicked() {
        Loggy.debug("FragmentCustomErr", "onBtnCancel: exit: " + exitOnAction +
                " msg: " + message);
        handleAction(message.getCancelAction(), true);
    }

    public final void onConfirmClicked() {
        Loggy.debug("FragmentCustomErr", "onBtnAction: msg: " +
                message + " top.bs: " +
                getScreenManager().getTopBackStack(true));
        handleAction(message.getAction(), false);
    }

    @Override
    public boolean onBackPressed2() {
        return true;
    }

    @Override
    public void onViewReady() {
        // A zero-width space gives the toolbar a non-empty title that displays nothing.
        setToolbarTitle("\u200b");
    }

    public final void handleAction(String action, boolean isCancel) {
        Loggy.debug("FragmentCustomErr",
                "doAction: exit: " + exitOnAction +
                " action: " + action +
                " is.c: " + isCancel);
        // TextUtils.equals accepts null, so a missing action reaches the last branch. For cancel
        // with exitOnAction set, exit and goBack are both called, in that order.
        if (TextUtils.equals("exit", action)) {
            getScreenManager().exit(false);
        } else if (TextUtils.equals("cancel", action)) {
            if (exitOnAction) {
                getScreenManager().exit(false);
            }
            getScreenManager().goBack();
        }
        else if (TextUtils.equals("store", action)) {
            getMainActivity().openStoreListing();
        }
        else {
            Loggy.debug("FragmentCustomErr",
                    "doAction: unhandled -" +
                    " exit: " + exitOnAction +
                    " action: " + action +
                    " is.c: " + isCancel);
            // Any other action, null included, does nothing when it comes from the confirm button.
            // From the cancel button, it exits only when exitOnAction is set.
            if (isCancel && exitOnAction) {
                getScreenManager().exit(false);
            }
        }
    }

    /**
     * Must be called before the fragment is created, since onCreate reads both values back from
     * these arguments.
     */
    public void setMessageArgs(ProtocolErrorCustomMessage msg, boolean exitOnAction) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG_MSG", msg);
        bundle.putBoolean("ARG_EXIT", exitOnAction);
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = (ProtocolErrorCustomMessage) getArguments().getSerializable("ARG_MSG");
        exitOnAction = getArguments().getBoolean("ARG_EXIT");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container,
                             Bundle state) {
        return inflateContentView(layoutInflater, LupaGroupaLayoutIds.fragmentCustomError, container, state);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAppBarVisibility(false);
        // The image frame stays as laid out until loadImage's callback makes it visible once a
        // bitmap arrives.
        if (!TextUtils.isEmpty(message.getUriImage())) {
            loadImage(message.getUriImage());
        }
        TextView title = view.findViewById(LupaGroupResourceIds.customErrorTitle);
        if (!TextUtils.isEmpty(message.getTitle())) {
            title.setText(message.getTitle());
        } else {
            title.setVisibility(View.GONE);
        }
        ((TextView)view.findViewById(LupaGroupResourceIds.customErrorMessage)).setText(message.getText());

        MaterialButton btnConfirm = view.findViewById(LupaGroupResourceIds.customErrorActionButton);
        // Without an action title the button keeps its layout text, but it is still wired to the
        // confirm action.
        if (!TextUtils.isEmpty(message.getActionTitle())) {
            btnConfirm.setText(message.getActionTitle());
        }
        btnConfirm.setOnClickListener(v -> onConfirmClicked());

        MaterialButton btnCancel = view.findViewById(LupaGroupResourceIds.customErrorCancelButton);
        // The cancel button is shown only when the message has a cancel action; a cancel title
        // alone is not enough.
        if (!TextUtils.isEmpty(message.getCancelAction())) {
            if (!TextUtils.isEmpty(message.getCancelTitle())) {
                btnCancel.setText(message.getCancelTitle());
            }
            btnCancel.setOnClickListener(v -> onCancelClicked());
        } else {
            btnCancel.setVisibility(View.GONE);
        }
    }

    public final void loadImage(String url) {
        // Any previous request is cancelled first, so imageRequest holds at most one load.
        cancelImageRequest();
        imageRequest = getApp().getMediaSource().addUrlLoader(url, new BitmapProcessor() {
            @Override
            public void accept(Bitmap bmp) {
                final View fragView = getView();
                // A result that arrives after the view is gone, or a null bitmap, is ignored.
                if (fragView == null || bmp == null) {
                    return;
                }
                RatioRelativeLayout mainFrame = fragView.findViewById(LupaGroupResourceIds.customErrorImageFrame);
                ImageView mainImage = fragView.findViewById(LupaGroupResourceIds.customErrorImage);
                double bmpRatio = (double)bmp.getWidth() / (double)bmp.getHeight();
                final double MIN_ASPECT_RATIO = 0.8;
                // Tall images are capped at a 0.8 width-to-height ratio. A 600 by 1000 bitmap
                // gives 0.6, so the frame uses 0.8, while 1200 by 800 keeps 1.5.
                if (bmpRatio < MIN_ASPECT_RATIO) {
                    bmpRatio = MIN_ASPECT_RATIO;
                }
                mainFrame.setAspectRatio(bmpRatio, 0);
                mainImage.setImageBitmap(bmp);
                mainFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void cancelImageRequest() {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
    }

    @Override
    public void onDestroyView() {
        cancelImageRequest();
        super.onDestroyView();
    }
}
