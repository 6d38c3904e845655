/*
 * Lets the user choose public or private sharing for an event. The choice lives in privateType,
 * which is set from saved state or else from the arguments, and is shown by two option icons.
 * Tapping an option only changes the field and the icons. On Next, a changed choice asks for
 * confirmation, and confirming sends setEventShareType with the event token. Success then finishes
 * the share-type step, while an unchanged choice finishes at once with no request. The request's
 * Disposable is held until doFinally and is disposed in onDestroyView.
 */
package app.sharing;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;

import io.reactivex.rxjava3.disposables.Disposable;

public class ShareTypeFragment extends BaseFragment {

    /**
     * Argument key for the choice the screen opened with, which onNextClick compares against.
     */
    private static final String ARG_SHARE_TYPE_PRIVATE = "ARG_SHARE_TYPE_PRIVATE";

    /**
     * Saved-state key, so an unconfirmed change survives recreation.
     */
    private static final String SAVE_SHARE_TYPE_PRIVATE = "SAVE_SHARE_TYPE_PRIVATE";
    private static final String EVENT_TOKEN = "EVENT_TOKEN";

    /**
     * Current selection, which differs from the argument once the user taps the other option.
     */
    public boolean privateType;

    public Disposable disposable;

    public void createArguments(String eventToken, boolean privateType) {
        Bundle args = new Bundle();
        args.putString(EVENT_TOKEN, eventToken);
        args.putBoolean(ARG_SHARE_TYPE_PRIVATE, privateType);
        setArguments(args);
    }

    public final void sendShareTypeRequest() {
        final Bundle args = getArguments();
        final String eventToken = args.getString(EVENT_TOKEN);

        // privateType is read when the request is sent, which is when the user confirms the
        // dialog.
        disposable = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().setEventShareType(eventToken, privateType),
                null,
                null
        )
                .doOnSuccess((empty) -> {
                    // Finishing happens only on success, so after a failure the user stays on this
                    // screen.
                    getScreenManager().finishShareType();
                })
                .doFinally(() -> {
                    disposable = null;
                })
                .subscribe();
    }

    /**
     * Disposing and nulling makes repeated calls do nothing, for example once doFinally has
     * already cleared the field.
     */
    public final void cancelShareTypeRequest() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.next_action);
    }

    /**
     * Always shows the next button, labelled by getNextButtonText, which routes clicks to
     * onNextClick.
     */
    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.share_type_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins, so a choice that was changed but not yet confirmed is not reset to the
        // original.
        if (savedInstanceState != null) {
            privateType = savedInstanceState.getBoolean(SAVE_SHARE_TYPE_PRIVATE);
        } else {
            final Bundle arguments = getArguments();
            privateType = arguments.getBoolean(ARG_SHARE_TYPE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_share_type, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A request still running when the view is torn down is disposed, so it cannot call
        // finishShareType.
        cancelShareTypeRequest();
        super.onDestroyView();
    }

    @Override
    public void onNextClick() {
        final Bundle arguments = getArguments();
        final boolean originalPrivateType = arguments.getBoolean(ARG_SHARE_TYPE_PRIVATE);
        // Example: original false and user taps private, so true differs from false and the dialog
        // shows. Tapping public again restores false, so Next finishes without sending anything.
        if (privateType != originalPrivateType) {

            showDialogWithSubtitle(
                    getString(StringIds.share_type_change_title),
                    getString(StringIds.share_type_change_message),
                    getString(StringIds.confirm_action),
                    getString(StringIds.cancel_action),
                    new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            sendShareTypeRequest();
                        }
                    },
                    null
            );

        } else {
            getScreenManager().finishShareType();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Friend Share Type");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(SAVE_SHARE_TYPE_PRIVATE, privateType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draws the icons for the initial or restored selection before any tap happens.
        updateIcons();

        view.findViewById(ViewIds.share_type_public_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateType = false;
                updateIcons();
            }
        });

        view.findViewById(ViewIds.share_type_private_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateType = true;
                updateIcons();
            }
        });
    }

    private void updateIcons() {
        final View v = getView();
        // getView is null when there is no view yet or any longer, and in that case nothing is
        // drawn.
        if (v != null) {
            final ImageView publicImageView = v.findViewById(ViewIds.share_type_public_icon);
            final ImageView privateImageView = v.findViewById(ViewIds.share_type_private_icon);

            final Resources resources = getResources();

            // Exactly one of the two icons is shown as selected.
            if (privateType) {
                privateImageView.setImageDrawable(resources.getDrawable(DrawableIds.option_selected));
                publicImageView.setImageDrawable(resources.getDrawable(DrawableIds.option_unselected));
            } else {
                publicImageView.setImageDrawable(resources.getDrawable(DrawableIds.option_selected));
                privateImageView.setImageDrawable(resources.getDrawable(DrawableIds.option_unselected));
            }
        }
    }
}
