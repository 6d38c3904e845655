/*
 * Runs the screen shown while the server closes an album and builds the book. On resume it either
 * sends the close request or, if the album is already closed, polls the server for progress. A
 * successful close sets albumClosed, starts the ring animation and arms an eight-second Handler
 * timer. Each tick sends one progress request, and only a PROGRESS answer re-arms the timer, so
 * polling ends on completion or error. onPause tears down the timer, both requests and the finish
 * runnable. albumClosed is saved in the instance state, so resuming or recreating does not send a
 * close that already succeeded.
 */
package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.protocol.groupa.UploadStatusResponse;
import il.co.eltevik.view.RoundProgress;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;

import reactive.Single;

public class AlbumProcessFragment extends BaseFragment {
    /**
     * Built in onCreate with the no-argument constructor, so it posts to the looper of the thread
     * that created the fragment. timerRunnable is the one runnable it schedules, which lets
     * stopTimer remove it by identity.
     */
    public Handler timerHandler;
    public Runnable timerRunnable;

    /**
     * Read from the arguments in onCreate. Every request and analytics call takes the event token
     * and album settings from here.
     */
    public AlbumProcessParams params;

    /**
     * True once the server has accepted the close, or from the start when the params say the album
     * is not open. onResume uses it to choose between sending closeAlbum and polling.
     */
    public boolean albumClosed;
    /**
     * Handles of the in-flight close and progress requests. Each is reset to null in doFinally, so
     * a non-null value means a request is still pending; onPause disposes both.
     */
    public Disposable closeDisposable;
    public Disposable progressDisposable;

    /**
     * Must be called before the fragment is created, because onCreate reads params only from the
     * arguments Bundle. The framework restores that Bundle after recreation, which it does not do
     * for plain fields.
     */
    public void setParams(@NonNull AlbumProcessParams params) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAMS, params);
        setArguments(args);
    }

    private static final String ARG_PARAMS = "ARG_PARAMS";

    private static final String STATE_ALBUM_CLOSED = "ALBUM_CLOSED";

    private static final String TAG = "AlbumProcessFragment";

    //
    // BaseFragment

    @Override
    public void onViewReady() {
        setToolbarTitle("");
    }

    @Override
    public void onPause() {
        Loggy.error(TAG, "onPause");

        // Stops all background work while paused. Clearing the finish runnable means a completion
        // arriving later cannot open the album from a paused screen. A close disposed mid-flight
        // leaves albumClosed false, so onResume sends it again.
        stopTimer();
        if (closeDisposable != null) {
            closeDisposable.dispose();
            closeDisposable = null;
        }
        cancelProgressRequest();
        resetProgressFinish();

        super.onPause();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragmentAlbumProcess, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Loggy.error(TAG, "onCreate");

        Bundle args = getArguments();
        // Relies on setParams having stored an AlbumProcessParams under ARG_PARAMS; without
        // arguments there is nothing to read here.
        params = (AlbumProcessParams) args.getSerializable(ARG_PARAMS);

        timerHandler = new Handler();
        // Each tick only calls onTimer. The runnable is posted once per startTimer call and does
        // not repeat by itself.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                Loggy.error(TAG, "timer tick");

                onTimer();
            }
        };

        // On a fresh start the state comes from params: closed when the album is not open. After
        // recreation the saved flag takes over, so a close done by an earlier instance is not
        // repeated.
        if (bundle == null) {
            albumClosed = !params.isOpen();
        } else {
            albumClosed = bundle.getBoolean(STATE_ALBUM_CLOSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Loggy.error(TAG, "onResume");

        // With the album closed it restarts the animation and polls at once instead of waiting for
        // a tick. Otherwise it sends the close, whose success starts the same polling loop.
        if (albumClosed) {
            startProgressAnimation();
            makeProgressRequest();
        } else {
            closeAlbum();
        }

        getApp().getAnalytics2().trackScreen("Album Processing");
    }

    public final void startProgressAnimation() {
        // Needs the inflated view. Callers run while it exists: onResume, and request callbacks
        // that onPause disposes.
        RoundProgress progress = getView().findViewById(IdRes.albumProcessProgress);
        progress.start(20_000);
    }

    public final void closeAlbum() {
        Loggy.error(TAG, "closeAlbum");

        LupaApplication application = getApp();

        // The flip-book debug setting is sent with the close request, and later passed inverted to
        // ProgressStatus.parse while polling.
        boolean debugFlipBook = application.getSettings().flipBookDebug.getValue();
        closeDisposable = wrapRequest(
                false,
                ErrorUIType.UI, RequestType.SEND_DATA,
                application.getProtocol().closeAlbum(
                        params.getEventToken(), params.getThemeId(), params.getFormatId(), params.getDensityId(), params.getLayoutId(), params.isRtl(), params.isCoverEdited(),
                        debugFlipBook, params.getCoverThemeFolderId(), params.getCoverTreeImages()
                ),

                response -> {
                    // The response error code picks the dialog. 74 leads to the too-many-images
                    // message, 115 to the unsupported-format message, and anything else to the
                    // generic close error. Every one of these dialogs returns to the album on
                    // confirm.
                    if (response.getErrorCode() == 74) {
                        errorTooManyImages();

                    } else if (response.getErrorCode() == 115) {
                        errorFormatChanged();

                    } else {
                        // Another server error, show a generic error message.
                        Loggy.info(TAG, "closeAlbum not valid");

                        closeAlbumError();
                    }

                    return Single.empty();
                },

                error -> {
                    // A failed request is reported and the user goes straight back to the album,
                    // with no dialog from this fragment.
                    Loggy.info(TAG, "closeAlbum error");

                    reportError(ErrorUIType.UI, null, null, null, error);

                    getScreenManager().returnToAlbum();

                    return Single.empty();
                })
                .doOnSuccess(response -> {
                    // Marked closed before polling starts, so a pause and resume from here polls
                    // instead of closing again.
                    albumClosed = true;

                    Loggy.error(TAG, "album closed");

                    application.incrementAlbumReloads();
                    application.getAnalytics2().trackAlbumClosed(params.getEventToken());

                    startProgressAnimation();

                    // The first progress request comes only after the timer delay, not
                    // immediately.
                    startTimer();
                })
                .doFinally(() -> closeDisposable = null)
                .subscribe();
    }

    /**
     * Shared confirm action of the three error dialogs: confirming leaves this screen for the
     * album.
     */
    public class ReturnToAlbumCallback implements ActionCallback {
        @Override
        public void onConfirm() {
            getScreenManager().returnToAlbum();
        }
    }

    private void errorTooManyImages() {
        Loggy.info(TAG, "ERROR_TOO_MANY_IMAGES");
        showDialogWithTitleAndButton(getString(StringIds2.tooManyImagesError), getString(StringIds2.albumErrorTitle), getString(StringIds2.dialogOk), new ReturnToAlbumCallback());
    }

    private void errorFormatChanged() {
        Loggy.info(TAG, "ERROR_NOT_SUPPORT_FORMAT");
        showDialogWithTitleAndButton(getString(StringIds2.unsupportedFormatError), getString(StringIds2.albumErrorTitle), getString(StringIds2.dialogOk), new ReturnToAlbumCallback());
    }

    private void closeAlbumError() {
        showDialogWithButton(getString(StringIds2.albumProcessError), getString(StringIds2.dialogOk), new ReturnToAlbumCallback());
    }

    public final void makeProgressRequest() {
        Loggy.error(TAG, "makeProgressRequest");

        // Any earlier progress request is disposed first, so at most one poll is in flight even
        // when onResume and a timer tick overlap.
        cancelProgressRequest();

        LupaApplication application = getApp();

        progressDisposable = wrapRequest(
                false,
                ErrorUIType.UI,
                RequestType.SEND_DATA,
                application.getProtocol().getAlbumProgress(params.getEventToken()),

                response -> {
                    // A response routed here ends polling with the generic close-error dialog; no
                    // timer is re-armed.
                    Loggy.info(TAG, "makeProgressRequest not valid");
                    closeAlbumError();
                    return Single.empty();
                },

                error -> {
                    // A request error is reported and the timer re-armed, so polling retries after
                    // the delay instead of stopping.
                    reportError(ErrorUIType.UI, null, null, null, error);

                    startTimer();

                    return Single.empty();
                })
                .doOnSuccess(response -> {
                    UploadStatusResponse.UploadStatus status = response.getPayload();

                    // The parsed state decides the next step. processProgress returns true only
                    // for PROGRESS, the only case that schedules another tick.
                    ProgressStatus.StatusInfo statusInfo = ProgressStatus.parse(status.getProgressStatus(), !application.getSettings().flipBookDebug.getValue(), TAG);
                    boolean needMore = processProgress(statusInfo, status.getErrorCode(), status.getInsertDate(), status.getName());
                    if (needMore) {
                        startTimer();
                    }
                })
                .doFinally(() -> progressDisposable = null)
                .subscribe();
    }

    public final void cancelProgressRequest() {
        Loggy.error(TAG, "cancelFlipBookRequest");

        // A null handle means nothing is pending, so calling this repeatedly does nothing more.
        if (progressDisposable != null) {
            progressDisposable.dispose();
            progressDisposable = null;
        }
    }

    // Timer

    public final void startTimer() {
        Loggy.error(TAG, "startTimer");

        // Posts one tick after 8 seconds. Calling it twice queues two ticks, though each tick's
        // request cancels the one before it.
        timerHandler.postDelayed(timerRunnable, 8 * 1000);
    }

    public final void stopTimer() {
        Loggy.error(TAG, "stopTimer");

        // Removes every pending post of timerRunnable, however many were queued.
        timerHandler.removeCallbacks(timerRunnable);
    }

    public final void onTimer() {
        Loggy.error(TAG, "onTimer");

        makeProgressRequest();
    }

    /**
     * Applies one parsed status to the ring and returns whether polling should continue.
     */
    public final boolean processProgress(@NonNull ProgressStatus.StatusInfo statusInfo, int errorCode, @NonNull Date insertDate, @NonNull String albumTitle) {
        Loggy.error(TAG, "processProgress " + statusInfo);

        RoundProgress progress = getView().findViewById(IdRes.albumProcessProgress);

        LupaApplication application = getApp();

        boolean start = false;
        switch (statusInfo.state) {
            case PROGRESS:
                // Both ends are shifted by one, so step zero already shows some progress and the
                // last step fills the ring. For example, progress 3 of max 9 gives 4/10 = 0.4, and
                // 9 of 9 gives 10/10 = 1.0.
                float x = (float) (statusInfo.progress + 1) / (statusInfo.progressMax + 1);
                Loggy.error(TAG, "progress " + statusInfo + " " + x);

                progress.setProgress(x);

                start = true;
                break;

            case COMPLETE:
                application.getAnalytics2().trackBookProcessed(params.getEventToken(), insertDate, true, errorCode, params.getThemeId(), "", albumTitle, params.getAlbumType());
                // The ring is stopped and given the action to run when it finishes, so opening the
                // album is left to RoundProgress rather than done here. start stays false, so
                // polling ends.
                progress.stop();

                progress.setFinishRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getScreenManager().openAlbum(params.getEventToken());
                    }
                });
                break;

            // Error and unknown states both end polling. A generic error is shown, failed
            // processing is tracked with reason "layout", and the screen returns to the album.
            case ERROR:
            case UNKNOWN:
                showGenericError();
                application.getAnalytics2().trackBookProcessed(params.getEventToken(), insertDate, false, errorCode, params.getThemeId(), "layout", albumTitle, params.getAlbumType());
                getScreenManager().returnToAlbum();
                break;
        }

        return start;
    }

    public final void resetProgressFinish() {
        RoundProgress progress = getView().findViewById(IdRes.albumProcessProgress);
        // Dropping the finish runnable keeps a completion from opening the album after onPause. It
        // is set again only by a later COMPLETE.
        progress.setFinishRunnable(null);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        Loggy.error(TAG, "onSaveInstanceState");

        // Persists the flag that onCreate reads back after recreation.
        bundle.putBoolean(STATE_ALBUM_CLOSED, albumClosed);
    }
}
