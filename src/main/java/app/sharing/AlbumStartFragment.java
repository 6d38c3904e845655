/*
 * Shows an album's start screen, with the album name in a custom toolbar view and two buttons that
 * leave the screen. The name is kept in albumName, which comes from saved state if there is any
 * and otherwise from the serialized AlbumParameters in the arguments. Tapping the toolbar name
 * runs a RenameAlbumFlow, and its callback stores the new name and calls onViewReady again to
 * refresh the text. Both buttons copy albumName into the parameters before handing them to the
 * screen manager. createArguments must be called before the fragment is created, because onCreate
 * reads the arguments unconditionally.
 */
package app.sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import album.images.RenameAlbumFlow;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.ViewIds;

import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.FriendIntentSource;

public class AlbumStartFragment extends BaseFragment {

    /**
     * Argument key for the serialized AlbumParameters, which are read in onCreate, in
     * loadAlbumDetails and in both button handlers.
     */
    private static final String ARG_ALBUM_PARAMETERS = "ARG_ALBUM_PARAMETERS";

    /**
     * Saved-state key, so that a rename survives recreation and the name does not fall back to the
     * one in the arguments.
     */
    private static final String SAVE_ALBUM_NAME = "SAVE_ALBUM_NAME";

    /**
     * Name currently shown, which can differ from the arguments after a rename and is what the
     * buttons pass on.
     */
    public String albumName;

    private void loadAlbumDetails() {
        // The rename flow is keyed by the event token in the arguments, and the anonymous subclass
        // receives the changed album.
        new RenameAlbumFlow(this, ((AlbumParameters) getArguments().getSerializable(ARG_ALBUM_PARAMETERS)).getEventToken()) {
            @Override
            public void onAlbumChanged(Album album) {
                AlbumStartFragment.this.albumName = album.getName();
                // Because the header view already exists at this point, onViewReady only rewrites
                // its text here.
                onViewReady();
            }
        }.runRenameAction();
    }

    public void createArguments(AlbumParameters albumParameters) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ALBUM_PARAMETERS, albumParameters);
        setArguments(args);
    }

    @Override
    public void onViewReady() {
        View customView = getHeaderView();

        // The header view is inflated and given its click listener only once, so later calls to
        // onViewReady skip this branch and only update the text.
        if (customView == null) {
            customView = getLayoutInflater().inflate(LayoutIds.toolbar_album_name, getToolbarParent(), false);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbumDetails();
                }
            });
            setToolbarCustomView(customView);
        }
        ((TextView) customView.findViewById(ViewIds.toolbar_album_name)).setText(albumName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so a renamed album keeps its new name
        // after recreation.
        if (savedInstanceState != null) {
            albumName = savedInstanceState.getString(SAVE_ALBUM_NAME);
        } else {
            albumName = ((AlbumParameters) getArguments().getSerializable(ARG_ALBUM_PARAMETERS)).getAlbumName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_friend_start, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Friend Start");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_ALBUM_NAME, albumName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(ViewIds.friend_start_primary_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlbumParameters albumParameters = (AlbumParameters) getArguments().getSerializable(ARG_ALBUM_PARAMETERS);
                // Each click reads the parameters from the arguments again and overwrites their
                // name with the current albumName.
                albumParameters.setAlbumName(albumName);
                // Only albums that are not existing are tracked as a friend intent with source
                // NEW_BOOK.
                if (!albumParameters.isExisting()) {
                    FriendIntentSource source = FriendIntentSource.NEW_BOOK;
                    getApp().getAnalytics().trackFriendIntent(albumParameters.getEventToken(), source);
                }
                getScreenManager().showFriendInvite(albumParameters);
            }
        });
        view.findViewById(ViewIds.friend_start_secondary_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip path passes the same parameters with the current name, but tracks no
                // analytics.
                final AlbumParameters albumParameters = (AlbumParameters) getArguments().getSerializable(ARG_ALBUM_PARAMETERS);
                albumParameters.setAlbumName(albumName);
                getScreenManager().skipFriendInvite(albumParameters);
            }
        });
    }
}
