/*
 * Shows the result screen after a friend request, with a description naming the album and its
 * owner. createArguments stores both names. onViewCreated applies bold markup to the description
 * string and then replaces its %1$s and %2$s placeholders with the album name and owner, each
 * wrapped with a direction mark for mixed-direction text.
 */
package app.sharing;

import android.text.SpannableString;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.util.TextUtil;

public class FriendRequestedFragment extends BaseFragment {

    private static final String ARG_ALBUM_NAME = "ARG_ALBUM_NAME";
    private static final String ARG_ALBUM_OWNER = "ARG_ALBUM_OWNER";

    /**
     * Must be called before the view is created, because onViewCreated reads both values from the
     * arguments without a null check.
     */
    public void createArguments(String albumName, String albumOwner) {
        Bundle args = new Bundle();
        args.putString(ARG_ALBUM_NAME, albumName);
        args.putString(ARG_ALBUM_OWNER, albumOwner);
        setArguments(args);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.friend_request_title));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_friend_requested, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Friend Requested");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle arguments = getArguments();
        final String albumName = arguments.getString(ARG_ALBUM_NAME);
        final String albumOwner = arguments.getString(ARG_ALBUM_OWNER);

        final TextView textView = view.findViewById(ViewIds.friend_requested_description);
        final MainActivity a = getMainActivity();
        SpannableString text = a.applyBoldMarkup(getString(StringIds.friend_requested_description));
        // Placeholders are replaced as literal tokens inside the SpannableString. String.format
        // would return a plain String and lose the bold spans.
        text = a.replaceInSpannable(text, "%1$s", TextUtil.withDirectionMark(albumName));
        text = a.replaceInSpannable(text, "%2$s", TextUtil.withDirectionMark(albumOwner));
        textView.setText(text);
    }
}
