/*
 * Shows a share link's album and master names and sends a request to resolve the link's token. If
 * the link type is private, a note is shown and the button label changes. The request's Disposable
 * is kept in disposable until doFinally clears it, and onPause disposes it through
 * cancelShareRequest. On success, a private event link type leads to the friend-requested screen
 * with names from the arguments, and any other type opens the event by the token in the response.
 * Error code 100 shows a dialog whose confirm exits the share-link flow, and other errors go to
 * the generic error report.
 */
package app.sharing;

import android.text.SpannableString;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.util.TextUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Single;

public class ShareLinkFragment extends BaseFragment {

    private static final String ARG_SHARE_TOKEN = "ARG_SHARE_TOKEN";
    private static final String ARG_ALBUM_NAME = "ARG_ALBUM_NAME";
    private static final String ARG_MASTER_NAME = "ARG_MASTER_NAME";
    private static final String ARG_PRIVATE_LINK_TYPE = "ARG_PRIVATE_LINK_TYPE";

    /**
     * Non-null only while a resolve request is running.
     */
    public Disposable disposable;

    public void createArguments(String linkToken, String albumName, String masterName, boolean privateLinkType) {
        Bundle args = new Bundle();
        args.putString(ARG_SHARE_TOKEN, linkToken);
        args.putString(ARG_ALBUM_NAME, albumName);
        args.putString(ARG_MASTER_NAME, masterName);
        args.putBoolean(ARG_PRIVATE_LINK_TYPE, privateLinkType);
        setArguments(args);
    }

    /**
     * Disposing and nulling the field makes repeated calls do nothing.
     */
    public final void cancelShareRequest() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    public final void sendShareRequest() {
        final Bundle args = getArguments();
        final String shareToken = args.getString(ARG_SHARE_TOKEN);
        disposable = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().resolveShareToken(shareToken),
                response -> {
                    // Error code 100 gets its own dialog instead of the generic error report
                    if (response.getErrorCode() == 100) {
                        // Confirming the dialog calls ShareConfirmListener, which exits the
                        // share-link flow.
                        showDialogWithTitleAndButton(getString(StringIds.share_link_error_title), getString(StringIds.share_link_error_message), getString(StringIds.share_link_error_button), new ShareConfirmListener(ShareLinkFragment.this));
                    } else {
                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
                    }
                    return Single.empty();
                }, null)
                .doOnSuccess((response) -> {
                    final String eventLinkType = response.getPayload().getEventLinkType();
                    // The constant is on the left of equals, so a null link type falls to the else
                    // branch and opens the event.
                    if ("private".equals(eventLinkType)) {
                        final Bundle innerArgs = getArguments();
                        // The names shown on the next screen come from this fragment's arguments,
                        // not from the response.
                        final String albumName = innerArgs.getString(ARG_ALBUM_NAME);
                        final String masterName = innerArgs.getString(ARG_MASTER_NAME);
                        getScreenManager().showFriendRequested(albumName, masterName);
                    } else {
                        final String eventToken = response.getPayload().getEventToken();
                        getScreenManager().openEvent(eventToken);
                    }
                })
                .doFinally(() -> {
                    // The field is cleared however the stream ends, so a later cancelShareRequest
                    // finds nothing to dispose.
                    disposable = null;
                })
                .subscribe();
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.friend_request_title));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_share_link, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // A request still running is cancelled before the fragment pauses, so its success handler
        // does not navigate away afterwards.
        cancelShareRequest();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Friend Request");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arguments = getArguments();
        final String albumName = arguments.getString(ARG_ALBUM_NAME);
        final String masterName = arguments.getString(ARG_MASTER_NAME);
        // getBoolean returns false when the key is missing, so the public layout is the default.
        final boolean privateLinkType = arguments.getBoolean(ARG_PRIVATE_LINK_TYPE);

        final TextView textView = view.findViewById(ViewIds.share_link_description);
        final MainActivity a = getMainActivity();
        SpannableString text = a.applyBoldMarkup(getString(StringIds.share_link_description));
        text = a.replaceInSpannable(text, "%1$s", TextUtil.withDirectionMark(albumName));
        text = a.replaceInSpannable(text, "%2$s", TextUtil.withDirectionMark(masterName));
        textView.setText(text);

        final TextView privateTextView = view.findViewById(ViewIds.share_link_private_note);
        if (privateLinkType) {
            privateTextView.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the note from the layout, rather than leaving empty space.
            privateTextView.setVisibility(View.GONE);
        }

        final MaterialButton shareActionButton = view.findViewById(ViewIds.share_link_button);
        if (privateLinkType) {
            shareActionButton.setText(getString(StringIds.share_link_private_button));
        } else {
            shareActionButton.setText(getString(StringIds.share_link_public_button));
        }

        shareActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new request and stores its Disposable in the field.
                sendShareRequest();
            }
        });
    }
}
