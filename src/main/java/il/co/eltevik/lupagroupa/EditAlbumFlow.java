/*
 * Loads an album and asks the server for edit access, with each step guarded by a disposal check
 * and ending by posting the caller's callback. fetchAlbumOptions runs a GET_DATA request and
 * stores the payload in albumData and album, which later steps can read. requestEdit runs a
 * SEND_DATA request whose handler either accepts a "not implemented" error, when the flag read
 * from settings at construction is set, or reports the error through handleError. The two dialog
 * helpers share the same disposal guard, and only the permission dialog's OK button continues the
 * flow.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.protocol.groupa.EventInfo;

import reactive.Single;

/**
 * Base flow for editing an album: loads the album data and asks the server for edit access.
 */
public class EditAlbumFlow extends BaseFragment.Flow {
    /**
     * Set once by the constructor and passed to both the album fetch and the edit request.
     */
    public String albumId;
    /**
     * Stays null until a fetchAlbumOptions request succeeds, and is replaced on each later
     * success.
     */
    public EventInfo albumData;
    public Album album;

    /**
     * When set, an edit request answered with "not implemented" is accepted instead of treated as an error
     */
    public boolean allowNotImplemented;

    public EditAlbumFlow(String tag, BaseFragment fragment, String albumId) {
        super(tag, fragment);
        this.albumId = albumId;
        // The setting is read only here, so a later change to it does not affect a flow that
        // already exists.
        allowNotImplemented = this.fragment.getApp().getSettings().allowNotImplementedFlag.getValue();
    }

    /**
     * Returns false without showing anything once the flow is disposed; otherwise returns what
     * showDialogWithButtons reports. There is no negative button, and both handlers only log.
     */
    public boolean showErrorInProgress() {
        if (isDisposed()) {
            return false;
        }

        return showDialogWithButtons(
                fragment.getString(StringIds.error_in_progress_title),
                fragment.getString(StringIds.error_in_progress_message),
                fragment.getString(StringIds.error_in_progress_ok),
                null,
                () -> {
                    // The dialog can outlive the flow, so each handler checks disposal again
                    // before it acts.
                    if (isDisposed()) {
                        return;
                    }

                    Loggy.debug("FlowEditAlbumBase", "showErrorInProgressUi:  [" + this + "] ok");
                },
                null,
                () -> {
                    if (isDisposed()) {
                        return;
                    }

                    Loggy.debug("FlowEditAlbumBase", "showErrorInProgressUi: [" + this + "]  dismiss");
                });
    }

    /**
     * Only the OK handler posts the callback, so after cancel or dismiss the callback does not
     * run.
     */
    public boolean showPermissionUi(FlowCallback callback) {
        if (isDisposed()) {
            return false;
        }

        return showDialogWithButtons(
                fragment.getString(StringIds.permission_title),
                null,
                fragment.getString(StringIds.permission_ok),
                fragment.getString(StringIds.permission_cancel),
                () -> {
                    if (isDisposed()) {
                        return;
                    }

                    Loggy.debug("FlowEditAlbumBase", "showPermissionUi: [" + this + "] - ok");
                    postCallback(callback);
                },
                () -> {
                    if (isDisposed()) {
                        return;
                    }

                    Loggy.debug("FlowEditAlbumBase", "showPermissionUi: [" + this + "] - cancel");
                },
                () -> {
                    if (isDisposed()) {
                        return;
                    }

                    Loggy.debug("FlowEditAlbumBase", "showPermissionUi: [" + this + "] - dismiss");
                });
    }

    /**
     * Shortcut with change set to true and recalcFilters and rsv set to false.
     */
    public boolean fetchAlbum(FlowCallback callback) {
        return fetchAlbumOptions(callback, true, false, false);
    }

    /**
     * The protocol call takes these flags in a different order (recalcFilters, rsv, change), so
     * keep the positions below aligned when editing.
     */
    public boolean fetchAlbumOptions(FlowCallback callback, boolean change, boolean recalcFilters, boolean rsv) {
        if (isDisposed()) {
            return false;
        }

        return subscribeFlow(
                runRequest(
                        true,
                        ErrorUIType.UI,
                        RequestType.GET_DATA,
                        Single.from(fragment.getApp().getProtocol().fetchAlbum(
                                albumId,
                                recalcFilters,
                                rsv,
                                change,
                                null,
                                true,
                                true)),
                        null,
                        null)
                        .doOnSuccess(response -> {
                            if (isDisposed()) {
                                return;
                            }
                            // Both fields are set before the callback is posted, so the callback
                            // can read albumData and album.
                            albumData = response.getPayload();
                            album = new Album(albumData);
                            postCallback(callback);
                        }));
    }

    public boolean requestEdit(FlowCallback callback) {
        if (isDisposed()) {
            return false;
        }

        return subscribeFlow(
                runRequest(
                        true,
                        ErrorUIType.UI,
                        RequestType.SEND_DATA,
                        Single.from(fragment.getApp().getProtocol().sendEditRequest(albumId)),
                        (response) -> {
                            if (isDisposed()) {
                                return Single.empty();
                            }

                            // TextUtils.equals also treats a null message as a non-match, so only
                            // this exact error text is accepted, and only when the flag is set.
                            if (allowNotImplemented && TextUtils.equals(response.getErrorMessage(), "ERROR_NO_METHOD_CODE")) {
                                // called op is not implemented, but we accept it in the UI
                                Loggy.debug("FlowEditAlbumBase", "startRequestingEdit: [" + this + "] - not implemented yet");
                                // Passing the response on lets doOnSuccess post the callback, as
                                // if the edit request had succeeded.
                                return Single.just(response);
                            }

                            // Any other response is shown through the UI error path, and the
                            // handler yields Single.empty() instead of the response.
                            handleError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);

                            return Single.empty();
                        },
                        null)
                        .doOnSuccess(response -> {
                            if (isDisposed()) {
                                return;
                            }

                            // The callback is posted only from this success path.
                            postCallback(callback);
                        }));
    }
}
