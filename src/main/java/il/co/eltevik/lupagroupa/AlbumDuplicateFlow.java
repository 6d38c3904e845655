/*
 * Runs the duplicate operation for one album as a chain of checks, server requests and
 * confirmation dialogs. start() checks the owner, an anonymous user and pending uploads, then
 * fetchAlbum() loads the album and posts onAlbumReady. That callback either warns, shows an error,
 * asks for confirmation, or first loads the edit-cache pair through sendDuplicateRequest() to
 * learn hasExisting. Confirmation leads to requestDuplicate(), which stores resultToken and posts
 * the inherited callback, or sends two known server errors to their own warnings. State passes
 * between steps through the public fields, and steps and dialog handlers stop once isDisposed() is
 * true.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;
import android.util.Pair;

import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.EventInfoResponse;
import il.co.eltevik.protocol.groupa.StringResponse2;

import java.util.Locale;
import java.util.UUID;

import il.co.eltevik.lupagroupa.editor.PageEditCache;
import il.co.eltevik.lupagroupa.editor.PageEditCacheItem;
import reactive.Single;

public class AlbumDuplicateFlow extends BaseFragment.Flow {

    /**
     * Random UUID made once per flow; it is passed to both loadPair and openAlbumEditor, so the
     * edit cache and the editor use the same key.
     */
    public String requestId;
    public String albumId;

    /**
     * Set by sendDuplicateRequest when the loaded pair has a non-null second item, then read by
     * onTreeDone and onDismiss to choose a branch.
     */
    public boolean hasExisting = false;
    /**
     * Payload of a successful duplicate response; stays null unless requestDuplicate succeeded,
     * and onDismiss hands it to openResultUrl.
     */
    public String resultToken;

    /**
     * Both fields are filled only by fetchAlbum's success handler, so onAlbumReady, which reads
     * album, must run after that fetch.
     */
    public EventInfo albumData;
    public Album album;
    public boolean started = false;

    /**
     * The order of checks decides which single dialog appears. For example, with dupeAnyAlbum off
     * and a public album, only the private warning shows, even if the progress status also has an
     * error.
     */
    public final FlowCallback onAlbumReady = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.debug("FlowAlbumDuplicate", "mOnAlbum: [" + AlbumDuplicateFlow.this + "]:"
                    + " dupe: " + (fragment.getApp().getSettings().dupeAnyAlbum.getValue() ? "any" : "own")
                    + " public: " + album.isPublic() + " closed: " + album.isClosed()
                    + " progress: " + album.getProgressStatus());
            if (!fragment.getApp().getSettings().dupeAnyAlbum.getValue() && album.isPublic()) {
                showNeedPrivateWarning();
                return;
            }
            // Passes the negation of the flipBookDebug flag as the first argument; only the
            // hasError() result of the returned status is used.
            boolean hasError = album.getProgressStatusInfo(!fragment.getApp().getSettings().flipBookDebug.resolveEnabled(), null).hasError();
            if (hasError) {
                showErrorDuplicate();
                return;
            }
            // An album that is not closed goes straight to confirmation; a closed one first loads
            // its edit-cache pair so onTreeDone can check hasExisting.
            if (!album.isClosed()) {
                showDuplicateDialog(getAlbumDuplicatedListener(AlbumDuplicateFlow.this));
                return;
            }
            sendDuplicateRequest(getTreeListener(AlbumDuplicateFlow.this));
        }
    };

    /**
     * When a cached item exists, the not-saved dialog's OK posts the inherited callback directly
     * and no duplicate request is sent; otherwise the normal confirmation follows.
     */
    public final FlowCallback onTreeDone = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.debug("FlowAlbumDuplicate", "mOnTree: [" + AlbumDuplicateFlow.this + "] : done");
            if (hasExisting) {
                showNotSavedDialog(callback);
                return;
            }
            showDuplicateDialog(getAlbumDuplicatedListener(AlbumDuplicateFlow.this));
        }
    };

    public final FlowCallback onExceedDone = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.debug("FlowAlbumDuplicate", "mOnExceed: [" + AlbumDuplicateFlow.this + "] : done");
            showExceedWarning();
        }
    };

    public final FlowCallback onErrorDone = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.debug("FlowAlbumDuplicate", "mOnError: [" + AlbumDuplicateFlow.this + "] : done");
            showErrorDuplicate();
        }
    };

    /**
     * Reached only from the OK button of the confirmation dialog; the inherited callback becomes
     * the success step of the request.
     */
    public final FlowCallback onAlbumDuplicated = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.debug("FlowAlbumDuplicate", "mOnAlbum: [" + AlbumDuplicateFlow.this + "] : done");
            requestDuplicate(callback,
                    getExceedListener(AlbumDuplicateFlow.this),
                    getErrorListener(AlbumDuplicateFlow.this));
        }
    };

    /**
     * The flow name embeds the album id, formatted with the default locale, and each instance gets
     * a fresh requestId.
     */
    public AlbumDuplicateFlow(BaseFragment fragment, String id) {
        super(String.format(Locale.getDefault(), "duplicate: %s", id), fragment);
        albumId = id;
        requestId = UUID.randomUUID().toString();
    }

    /**
     * These static accessors return the callback fields of the given instance, so each flow posts
     * its own callbacks.
     */
    public static FlowCallback getAlbumDuplicatedListener(AlbumDuplicateFlow flow) {
        return flow.onAlbumDuplicated;
    }

    public static FlowCallback getErrorListener(AlbumDuplicateFlow flow) {
        return flow.onErrorDone;
    }

    public static FlowCallback getExceedListener(AlbumDuplicateFlow flow) {
        return flow.onExceedDone;
    }

    public static FlowCallback getTreeListener(AlbumDuplicateFlow flow) {
        return flow.onTreeDone;
    }

    public void openResultUrl(String token) {
        throw null;
    }

    /**
     * Returns false without showing anything once disposed. Only OK moves the flow on by posting
     * the given callback; cancel and dismiss just log, so the flow ends there.
     */
    public boolean showDuplicateDialog(FlowCallback callback) {
        if (isDisposed()) {

            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds2.duplicateConfirmText),
                null, fragment.getString(StringIds2.duplicateConfirmButton),
                fragment.getString(StringIds2.duplicateCancelButton), () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showDuplicateUi: [" + this + "] - ok");
                    postCallback(callback);
                }, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showDuplicateUi: [" + this + "] - cancel");
                }, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showDuplicateUi: [" + this + "] - dismiss");
                });
    }

    /**
     * A dialog with one button: the cancel text and handler are null, and no button leads to
     * another step. The warnings below use the same shape.
     */
    public final boolean showErrorDuplicate() {
        if (isDisposed()) {

            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds2.duplicateErrorText),
                fragment.getString(StringIds2.duplicateErrorDetailText), fragment.getString(StringIds2.okButton),
                null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showErrorDuplicate: " + " ok");
                }, null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showErrorDuplicate: " + "- dismiss");
                });
    }

    public final boolean showExceedWarning() {
        if (isDisposed()) {

            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds2.duplicateExceedText),
                null, fragment.getString(StringIds2.okButton), null,
                () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showExceedWarning: " + " ok");
                }, null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "showExceedWarning: " + "- dismiss");
                });
    }

    public final boolean showNeedPrivateWarning() {
        if (isDisposed()) {

            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds2.duplicateNeedPrivateText),
                null, fragment.getString(StringIds2.acknowledgeButton), null,
                () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "NeedPrivateWarning: " + " ok");
                }, null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "NeedPrivateWarning: " + "- dismiss");
                });
    }

    /**
     * A cached item sends the user to the album editor under requestId. Otherwise the result token
     * goes to openResultUrl.
     */
    @Override
    public void onDismiss() {
        if (hasExisting) {
            ScreenManager manager = fragment.getScreenManager();
            manager.openAlbumEditor(requestId, albumId, 0);
        } else {
            openResultUrl(resultToken);
        }
    }

    /**
     * OK posts the given callback, which is the flow's inherited callback when called from
     * onTreeDone.
     */
    public final boolean showNotSavedDialog(FlowCallback callback) {
        if (isDisposed()) {

            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds2.duplicateNotSavedText),
                null, fragment.getString(StringIds2.acknowledgeButton),
                null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "NotSaved Dialog: " + " ok");
                    postCallback(callback);
                }, null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "NotSaved Warning: " + "- dismiss");
                });
    }

    public final boolean showUploadWarning() {
        if (isDisposed()) {

            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds2.duplicateUploadPendingText),
                null, fragment.getString(StringIds2.acknowledgeButton), null,
                () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "UploadWarning: " + " ok");
                }, null, () -> {
                    if (isDisposed()) {

                        return;
                    }
                    Loggy.debug("FlowAlbumDuplicate", "UploadWarning: " + "- dismiss");
                });
    }

    /**
     * Returns false when there is no owning fragment or the user is anonymous. It returns true
     * when pending uploads stop the flow: with a count of 2, the upload warning shows and no fetch
     * starts. Otherwise it returns whatever fetchAlbum returns.
     */
    public boolean start() {
        if (fragment == null) {
            Loggy.debug("FlowAlbumDuplicate", "start: [" + this + "] no owner");
            return false;
        }
        if (fragment.getApp().getSettings().isAnonymousUser()) {
            Loggy.debug("FlowAlbumDuplicate", "start: [" + this + "] anonymous");
            return false;
        }
        int count = fragment.getApp().getProtocol().getUploadCountFor(albumId);
        if (count > 0) {
            showUploadWarning();
            return true;
        }
        return fetchAlbum(onAlbumReady);
    }

    /**
     * The error handler maps the two known server messages to the exceed and error callbacks and
     * hands anything else to handleError. Each branch returns an empty Single, so doOnSuccess, and
     * with it onSuccess, runs only on success.
     */
    public boolean requestDuplicate(FlowCallback onSuccess, FlowCallback onExceed, FlowCallback onErrorFlow) {
        if (isDisposed()) {
            return false;
        }
        Single<StringResponse2> request = runRequest(
                true,
                ErrorUIType.UI,
                RequestType.SEND_DATA,
                Single.from(fragment.getApp().getProtocol().duplicateAlbumRequest(albumId)),
                response -> {
                    if (isDisposed()) {

                        return Single.empty();
                    }
                    // TextUtils.equals accepts a null message, so a response with no message falls
                    // through to handleError.
                    if (TextUtils.equals(response.getErrorMessage(), "ERROR_EXCEED_COUNT_DUPLICATE")) {
                        postCallback(onExceed);
                        return Single.empty();
                    }
                    if (TextUtils.equals(response.getErrorMessage(), "ERROR_CANNOT_DUPLICATE")) {
                        postCallback(onErrorFlow);
                        return Single.empty();
                    }
                    handleError(ErrorUIType.UI, RequestType.SEND_DATA,
                            response, null, null);
                    return Single.empty();
                },
                null
        ).doOnSuccess(response -> {
            if (isDisposed()) {

                return;
            }
            // The token is stored before onSuccess is posted, so later steps such as onDismiss can
            // read it.
            resultToken = response.getPayload();
            postCallback(onSuccess);
        });
        return subscribeFlow(request);
    }

    public boolean fetchAlbum(FlowCallback onSuccess) {
        if (isDisposed()) {
            return false;
        }
        Single<EventInfoResponse> request = runRequest(
                true,
                ErrorUIType.UI,
                RequestType.GET_DATA,
                fragment.getApp().getProtocol().fetchAlbum(albumId, false, false, true,
                        null, true, true),
                null, null
        ).doOnSuccess(info -> {
            if (isDisposed()) {

                return;
            }
            albumData = info.getPayload();
            // The Album wrapper is rebuilt from the raw payload on each fetch; the raw EventInfo
            // is kept alongside it.
            album = new Album(albumData);
            postCallback(onSuccess);
        });
        return subscribeFlow(request);
    }

    public final boolean sendDuplicateRequest(FlowCallback onSuccess) {
        if (isDisposed()) {
            return false;
        }
        // The loader is shown before loading starts; the error path and the success path each hide
        // it.
        fragment.showLoader2();
        Single<Pair<PageEditCacheItem, PageEditCache.FrozenItem>> request = Single.from(fragment.getMainActivity().getPageEditCache()
                .loadPair(requestId, albumId, true, false, null))
                .onErrorResumeNext(t -> {
                    if (isDisposed()) {

                        return Single.empty();
                    }
                    fragment.hideLoader2();
                    // On failure the error is shown as a toast and an empty Single ends the chain,
                    // so onSuccess is not posted.
                    fragment.showErrorToast(t);
                    return Single.empty();
                }).doOnSuccess(holder -> {
                    if (isDisposed()) {

                        return;
                    }
                    fragment.hideLoader2();
                    // The second element of the pair decides hasExisting; the first element is not
                    // used here.
                    hasExisting = holder.second != null;
                    postCallback(onSuccess);
                });
        return subscribeFlow(request);
    }

}
