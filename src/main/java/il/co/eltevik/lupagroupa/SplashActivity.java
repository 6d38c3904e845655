/*
 * Runs a splash screen fragment that plays a bundled video while it logs in anonymously or
 * refreshes the profile, reports a saved snapshots job, fetches the remote app config and license,
 * and asks for runtime permissions. The request callbacks, the video listeners and the permission
 * result call startTimer as they finish. startTimer moves on only when canStartTimer sees the
 * video ended, permissions handled and every request Disposable cleared. It may first run a crash
 * or behaviour log flow, and then nextScreenRunnable shows the next screen no sooner than 3
 * seconds after the view was set up. A once-a-second watchdog on timerHandler ends a stalled
 * video, and onPause cancels every request and everything posted on that handler, so onResume
 * starts the whole sequence again.
 */
package il.co.eltevik.lupagroupa;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.settings.AppSettings;

import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessFragment;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessParams;
import il.co.eltevik.lupagroupa.gallery.GooglePhotosMode;
import il.co.eltevik.protocol.groupa.AppConfigResponse;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.UserResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import reactive.Single;

/**
 * Splash fragment that reports itself full screen; its progress lives in public flags and
 * Disposable fields shared by the request callbacks, the video listeners and the watchdog.
 */
public class SplashActivity extends BaseFragment implements ScreenManager.OrientationAware {

    private static final String TAG = "SplashActivity";

    /**
     * Set once startTimer has passed its checks, so the log flows and the screen change start at
     * most once per resume; onPause clears it.
     */
    public boolean timerStarted;
    /**
     * True once the video completed, failed or was ended by the watchdog; kept across recreation
     * through the saved state.
     */
    public boolean videoCompleted;
    /**
     * Set by the prepared listener; not saved, so after recreation it stays false until the new
     * player prepares.
     */
    public boolean videoPrepared;
    /**
     * True after the permission dialog returned or when requestPermissions found nothing to ask;
     * kept in the saved state.
     */
    public boolean permissionsGranted;
    /**
     * Lets requestPermissions run its body once; saved, so a recreated fragment does not ask
     * again.
     */
    public boolean permissionsRequested;
    /**
     * Wall-clock milliseconds at view setup, the base for the 3 second minimum.
     */
    public long startTime;

    /**
     * Watchdog counter, reset to 0 in onResume and advanced once per tick.
     */
    public int tickCount;

    /**
     * Watchdog that runs once a second on timerHandler while the splash video is pending. tickCount
     * jumps between bands so each state gets its own deadline. Not prepared: give up at tick 15.
     * Prepared but idle: jump to 15, kick start at 20, give up at 25. Playing: jump to 25 and give
     * up at 55, which is about 30 seconds of playback. tickCount never drops within one resume, so
     * a video that stops playing after tick 25 is ended on the next tick.
     */
    public final Runnable monitorRunnable = () -> {
        // A tick that runs while not resumed returns without rescheduling, so the chain stays
        // stopped until onResume posts it again.
        if (!isResumed()) {
            return;
        }
        // Once the video is over the watchdog is done; this return also ends the rescheduling.
        if (videoCompleted) {
            return;
        }

        // getView can be null before the view exists or after it is gone; the Optional chain turns
        // that into null so the tick exits without rescheduling.
        VideoView v = Optional.ofNullable(getView())
                .map(view -> view.<VideoView>findViewById(R.id.video))
                .orElse(null);
        if (v == null) {
            return;
        }

        boolean vPlaying = v.isPlaying();
        Loggy.debug(TAG, "mMonitor: tick: " + tickCount + " v.p: " + vPlaying + " was.v.c:" + videoCompleted + " was.v.p:" + videoPrepared + " p.req: " + permissionsRequested + " p.gr: " + permissionsGranted);

        boolean doStart = false;
        boolean doEnd = false;
        if (vPlaying) {
            if (tickCount < 25) {
                // let's just wait a bit
                tickCount = 25;
            } else if (tickCount < 55) {
                // let's just wait a bit more
            } else {
                Loggy.debug(TAG, "mMonitor: it seems playing too long - let's skip - "
                        + " tick: " + tickCount
                        + " v.p: " + vPlaying
                        + " was.v.c:" + videoCompleted
                        + " was.v.p:" + videoPrepared
                        + " p.req: " + permissionsRequested
                        + " p.gr: " + permissionsGranted);
                doEnd = true;
            }
        } else if (videoPrepared) {
            if (tickCount < 15) {
                // let's just wait a bit
                tickCount = 15;
            } else if (tickCount < 25) {
                // let's just wait a bit more and then KICK
                if (tickCount == 20) {
                    Loggy.debug(TAG, "mMonitor: it seems waiting for start too long - let's kick it - "
                            + " tick: " + tickCount
                            + " v.p: " + vPlaying
                            + " was.v.c:" + videoCompleted
                            + " was.v.p:" + videoPrepared
                            + " p.req: " + permissionsRequested
                            + " p.gr: " + permissionsGranted);
                    doStart = true;
                }
            } else {
                Loggy.debug(TAG, "mMonitor: it seems waiting for start too long - let's skip - "
                        + " tick: " + tickCount
                        + " v.p: " + vPlaying
                        + " was.v.c:" + videoCompleted
                        + " was.v.p:" + videoPrepared
                        + " p.req: " + permissionsRequested
                        + " p.gr: " + permissionsGranted);
                doEnd = true;
            }
        } else {
            // Not prepared yet: there is no jump here, so the 15 ticks count from the resume
            // itself.
            if (tickCount < 15) {
                // let's just wait a bit
            } else {
                Loggy.debug(TAG, "mMonitor: it seems preparing too long - let's skip - "
                        + " tick: " + tickCount
                        + " v.p: " + vPlaying
                        + " was.v.c:" + videoCompleted
                        + " was.v.p:" + videoPrepared
                        + " p.req: " + permissionsRequested
                        + " p.gr: " + permissionsGranted);
                doEnd = true;
            }
        }

        // The kick is a single start attempt at tick 20; if start throws, the video is treated as
        // ended at once instead of waiting for tick 25.
        if (doStart) {
            try {
                v.start();
            } catch (Throwable th) {
                Loggy.debugThrowable(TAG, "mMonitor: failed to kick - it seems preparing too long - let's skip - "
                        + " tick: " + tickCount
                        + " v.p: " + vPlaying
                        + " was.v.c:" + videoCompleted
                        + " was.v.p:" + videoPrepared
                        + " p.req: " + permissionsRequested
                        + " p.gr: " + permissionsGranted, th);
                doEnd = true;
            }
        }

        // Ending goes through the same path as the completion listener: mark complete, then ask
        // for permissions and try the timer.
        if (doEnd) {
            videoCompleted = true;
            onVideoEnded();
        }

        // The counter advances after the checks, so a tick that jumps to 15 or 25 is followed by
        // 16 or 26 on the next run.
        ++tickCount;

        // Each tick posts the next one; only the early returns above or stopTimer break the chain.
        scheduleMonitor();
    };

    /**
     * Each Disposable is non-null only while its request is in flight, and any non-null one keeps
     * canStartTimer false; the handlers null their field before calling startTimer.
     */
    public Disposable anonymousLoginRequest;
    public Disposable licenseRequest;
    public Disposable appSettingsRequest;
    public Disposable profileRequest;
    public Disposable snapshotsRequest;

    /**
     * Records that the permission step is done; when not resumed the timer is left to onResume,
     * which calls startTimer itself.
     */
    public final void markPermissionsGranted() {
        permissionsGranted = true;
        if (isResumed()) {
            startTimer();
        }
    }

    /**
     * Shared by the completion, error and watchdog paths after videoCompleted is set; when not
     * resumed, onResume later calls requestPermissions and startTimer in the same order.
     */
    public final void onVideoEnded() {
        if (isResumed()) {
            requestPermissions();
            startTimer();
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onViewReady() {
    }

    /**
     * Gate for leaving the splash: all three flags must be true and every tracked request must be
     * done. Example: video ended and permissions granted but appSettingsRequest still pending
     * gives false until its doFinally clears the field and calls startTimer again.
     */
    public final boolean canStartTimer() {
        return videoCompleted
                && permissionsRequested
                && permissionsGranted
                && (anonymousLoginRequest == null)
                && (appSettingsRequest == null)
                && (profileRequest == null)
                && (snapshotsRequest == null)
                && (licenseRequest == null);
    }

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is created. The callback does not look at which permissions the result map
     * grants, so a denial also counts as handled and lets the splash continue.
     */
    public final ActivityResultLauncher<String[]> mRequestPermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
                Loggy.debug(TAG, "SplashActivity.mRequestPermissions: result: " + isGranted);
                markPermissionsGranted();
            });

    /**
     * Runs its body at most once per saved state and only after the video has ended; the call from
     * onResume returns at the videoCompleted check until then.
     */
    public final void requestPermissions() {
        // The log reads the VideoView through getView, so this method expects the view to exist.
        Loggy.debug(TAG, "startRequestingPermissions:"
                + " v.p: " + ((VideoView) getView().findViewById(R.id.video)).isPlaying()
                + " v.c: " + videoCompleted
                + " was.v.p:" + videoPrepared
                + " p.req: " + permissionsRequested
                + " p.gr: " + permissionsGranted);

        if (!videoCompleted) {
            // not now
            return;
        }

        if (permissionsRequested) {
            // already was done
            return;
        }

        // Set before the package lookup, so even if that lookup throws, later calls return at the
        // guard above.
        permissionsRequested = true;

        final Context ctx = getContext();

        boolean canFineLoc = false;
        boolean canCoarseLoc = false;
        boolean canNotify = false;

        try {
            // The set holds the permissions the package declares in its manifest
            // (requestedPermissions), not those already granted; a null array becomes an empty
            // set, so every can flag stays false and nothing is asked.
            Set<String> grantedPerms = Optional.ofNullable(ctx.getPackageManager()
                            .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS)
                            .requestedPermissions)
                    .map(r -> Arrays.asList(r))
                    .map(l -> new HashSet<String>(l))
                    .orElseGet(() -> new HashSet<String>());

            canCoarseLoc = grantedPerms.contains(Manifest.permission.ACCESS_COARSE_LOCATION);
            canFineLoc = grantedPerms.contains(Manifest.permission.ACCESS_FINE_LOCATION);
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that canNotify
            // stays false.
            if (Build.VERSION.SDK_INT >= 33) { // Build.VERSION_CODES.TIRAMISU
                canNotify = grantedPerms.contains(Manifest.permission.POST_NOTIFICATIONS);
            }

        } catch (final Throwable th) {
            Loggy.debugThrowable(TAG, "startRequestingPermissions: can perms failed", th);
        }

        Loggy.debug(TAG, "startRequestingPermissions: can.fine: " + canFineLoc
                + " can.coarse: " + canCoarseLoc
                + " can.notify: " + canNotify

                + " fine: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                + " coarse: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                + " can.notify: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)

                + " ask.cnt: " + getApp().getSettings().askedLocation.getValue()
                + " always: " + getApp().getSettings().askLocationAlways.resolveEnabled()
                + " needed: " + getApp().getSettings().needLocation.resolveEnabled()

                + " ask.notify: " + getApp().getSettings().askedNotification.getValue()
        );

        final List<String> perms = new ArrayList<>();

        // Location is asked only when needLocation resolves enabled, the manifest declares a
        // location permission, neither fine nor coarse is granted, and either no ask is recorded
        // yet or askLocationAlways is on. Example: askedLocation 1 with askLocationAlways off
        // skips the request even though location is denied.
        if (getApp().getSettings().needLocation.resolveEnabled()) {
            if (canFineLoc || canCoarseLoc) {
                if ((ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // not granted

                    // either there is "not need" to ask - or number of asks is low
                    if ((getApp().getSettings().askedLocation.getValue() < 1)
                            || getApp().getSettings().askLocationAlways.resolveEnabled()) {

                        // save number of asks
                        getApp().getSettings().askedLocation.setValue(getApp().getSettings().askedLocation.getValue() + 1);

                        // Coarse is preferred when declared; fine is asked only when the manifest
                        // lacks coarse, so at most one location permission enters the list.
                        if (canCoarseLoc) {
                            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        } else {
                            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    }
                }
            }
        }

        // Notifications follow the same pattern without an always-ask override, so once
        // askedNotification reaches 1 the permission is never put in the list again.
        if (Build.VERSION.SDK_INT >= 33) { // Build.VERSION_CODES.TIRAMISU
            if (canNotify) {
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // not granted

                    if (getApp().getSettings().askedNotification.getValue() < 1) {
                        // save number of asks
                        getApp().getSettings().askedNotification.setValue(getApp().getSettings().askedNotification.getValue() + 1);

                        perms.add(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        }

        // With nothing to ask, the dialog step is skipped: permissionsGranted is set here and the
        // timer tried, the same work the launcher callback does otherwise.
        if (perms.isEmpty()) {
            Loggy.debug(TAG, "SplashActivity.startRequestingPermissions: nothing to request");
            permissionsGranted = true;
            startTimer();
            return;
        }

        // The launcher takes a String array; its callback then runs markPermissionsGranted.
        mRequestPermissions.launch(perms.stream().toArray(String[]::new));
    }

    /**
     * Runs once per started timer, either directly or from a log-flow callback; it tracks the
     * screen view and then waits out what is left of the 3 second minimum.
     */
    private final Runnable nextScreenRunnable = () -> {
        getApp().getAnalytics2().trackScreen("Splash");

        // Example: view set up 1200 ms ago gives a delta of 1800; set up 4500 ms ago gives -1500,
        // clamped to 0 so the post runs at once.
        long delta = 3000L - (new Date().getTime() - startTime);
        if (delta < 0) delta = 0;
        Loggy.debug(TAG, "startTimer: " + delta);

        // Posted on timerHandler so that stopTimer in onPause cancels a pending screen change.
        this.timerHandler.postDelayed(() -> {
            getScreenManager().showNextScreen();
        }, delta);
    };

    /**
     * Created in onCreate; it carries both the watchdog ticks and the delayed screen change, so
     * one removeCallbacksAndMessages cancels both.
     */
    public Handler timerHandler;

    /**
     * Called from many callbacks; the two guards make every call return early except the first one
     * after all conditions hold.
     */
    private void startTimer() {
        if (!canStartTimer()) {
            return;
        }
        if (timerStarted) {
            return;
        }

        // Set before any flow starts, so calls that arrive while a log flow is running return at
        // the guard above.
        timerStarted = true;

        {
            Loggy.debug(TAG, "startTimer: all's ok");
            final AppSettings settings = getApp().getSettings();

            // Two independent checks: a crash flag kept by Loggy and, when incorrectBehaviour is
            // enabled, a memo list that is not EMPTY and still has changes.
            boolean needSubmitCrash = Loggy.wasCrashedFlag();
            boolean needSubmitIncBehav = false;
            if (settings.incorrectBehaviour.resolveEnabled()) {
                LupaGroupaProtocol.MemoList memoList = settings.apiShortExceptionInfoList.resolveDefault();
                needSubmitIncBehav = !memoList.equals(LupaGroupaProtocol.MemoList.EMPTY)
                        && memoList.hasChanges();
            }

            boolean goCrash = true;
            boolean goIncBehav = true;

            if (needSubmitCrash) {
                // A true result from runMode is taken to mean the flow has started and will call
                // nextScreenRunnable from its own callback, so the direct call at the end is skipped.
                // Every path must run nextScreenRunnable exactly once, or the splash never advances.
                goCrash = !new FlowZipLogs(this, settings.apiShortExceptionInfoList.resolveDefault().toString(), FlowZipLogs.Mode.CRASH) {
                    @Override
                    public void onCrashFlags(boolean conformStartSendCrash, boolean logsSendResult) {
                        Loggy.debug(TAG, "startTimer: send crash - conformed: " + conformStartSendCrash + " ok: " + logsSendResult);
                        Loggy.clearWasCrashed();

                        // The crash flag is cleared whatever the outcome. A confirmed successful
                        // send also resets the stored memo list to EMPTY; either dialog's button
                        // continues to nextScreenRunnable, and an unconfirmed send continues at
                        // once.
                        if (conformStartSendCrash) {
                            // sending was confirmed - check result
                            if (logsSendResult) {
                                SplashActivity.this.getApp().getSettings().apiShortExceptionInfoList.write(LupaGroupaProtocol.MemoList.EMPTY);

                                SplashActivity.this.showDialog(SplashActivity.this.getString(R.string.dialog_crash_send_ok),
                                        "\u200B", // (zero-width space)
                                        null,
                                        R.drawable.ic_done_drw,
                                        SplashActivity.this.getString(R.string.k2_ok),
                                        null,
                                        () -> nextScreenRunnable.run(),
                                        null,
                                        null,
                                        false);
                            } else {
                                SplashActivity.this.showDialog(SplashActivity.this.getString(R.string.dialog_crash_send_fail),
                                        "\u200B", // (zero-width space)
                                        null,
                                        R.drawable.ic_alert_drw,
                                        SplashActivity.this.getString(R.string.k2_ok),
                                        null,
                                        () -> nextScreenRunnable.run(),
                                        null,
                                        null,
                                        false);
                            }
                        } else {
                            nextScreenRunnable.run();
                        }
                    }
                }.runMode();
            }

            // The behaviour-log flow runs only when the crash flow did not take over; when it did,
            // goIncBehav is cleared so the direct call below is skipped as well.
            if (needSubmitIncBehav) {
                if (!goCrash) {
                    goIncBehav = false;
                } else {
                    // As with the crash flow, a true runMode result hands the screen change to
                    // onFlagChanged, which runs nextScreenRunnable whatever the send result.
                    goIncBehav = !new FlowZipLogs(this, settings.apiShortExceptionInfoList.resolveDefault().toString(), FlowZipLogs.Mode.INCBEH) {
                        @Override
                        public void onFlagChanged(boolean logSendResult) {
                            Loggy.debug(TAG, "startTimer: send abnormal behaviour log ok: " + logSendResult);
                            if (logSendResult) {
                                // After a successful send the stored memo list is marked sent and
                                // written back, so the saved copy records the send.
                                LupaGroupaProtocol.MemoList value = SplashActivity.this.getApp().getSettings().apiShortExceptionInfoList.resolveDefault();
                                value.markSent(true);
                                SplashActivity.this.getApp().getSettings().apiShortExceptionInfoList.write(value);
                            }

                            nextScreenRunnable.run();
                        }
                    }.runMode();
                }
            }

            // Example: crash flag set but runMode returns false gives goCrash true; with no
            // behaviour log to send goIncBehav stays true, so the screen change runs here.
            if (goCrash && goIncBehav) {
                Loggy.debug(TAG, "startTimer: go next");
                nextScreenRunnable.run();
            }
        }
    }

    /**
     * Called from onPause.
     */
    private void stopTimer() {
        Loggy.debug(TAG, "stopTimer");
        // Passing null removes everything on timerHandler: the pending screen change and the monitor
        // tick as well.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each start first disposes an earlier license request so only one is tracked. The field is
     * cleared in every outcome before startTimer so the gate can open; when reportError returns
     * true, the error handler does not call startTimer.
     */
    public final void startGetLicenseRequest() {
        stopGetLicenseRequest();

        licenseRequest = wrapRequest(false, ErrorUIType.LOG, RequestType.GET_DATA, getApp().getProtocol().getLicense()
                        .subscribeOn(getApp().getIoScheduler()),
                respError -> {
                    licenseRequest = null;
                    Loggy.debug(TAG, "startGetLicenseRequest: server error");

                    if (!reportError(ErrorUIType.UI, RequestType.GET_DATA, respError, null, null)) {
                        startTimer();
                    }

                    return Single.empty();
                },
                error -> {
                    licenseRequest = null;
                    Loggy.errorThrowable(TAG, "startGetLicenseRequest: network error", error);

                    if (!reportError(ErrorUIType.UI, null, null, null, error)) {
                        startTimer();
                    }

                    return Single.empty();
                }).doOnSuccess(resp -> {
            licenseRequest = null;

            // The payload is parsed with a "splash" tag. Only a license with a version is stored,
            // with that version written as the server version and the menu refreshed; the timer is
            // tried either way.
            LicenseInfo info = LupaGroupaProtocol.parseLicense(resp.getPayload(), "splash");
            if (info.hasVersion()) {
                Loggy.debug(TAG, "startGetLicenseRequest: got: " + info);

                getApp().getSettings().licenseInfo.write(info);
                getApp().getSettings().licenseVersionServer.setValue(info.version);

                getMainActivity().refreshMenu();
            }

            startTimer();
        }).subscribe();
    }

    /**
     * The field is nulled before dispose, so canStartTimer stops counting the request from this
     * point on.
     */
    public final void stopGetLicenseRequest() {
        if (licenseRequest != null) {
            Loggy.debug(TAG, "stopGetLicenseRequest");
            final Disposable _r = licenseRequest;
            licenseRequest = null;
            _r.dispose();
        }
    }

    /**
     * Unlike the other requests, the field is cleared in doFinally, which follows both success and
     * error, and the timer is tried there only while resumed; the error handlers just report.
     */
    public final void startAppSettingsRequest() {
        stopAppSettingsRequest();

        Loggy.debug(TAG, "startAppSettingsRequest:");

        appSettingsRequest = wrapRequest(false, ErrorUIType.UI, RequestType.SEND_DATA, getApp().getProtocol().getAppConfig()
                        .subscribeOn(getApp().getIoScheduler()),
                respError -> {
                    if (!reportError(ErrorUIType.UI, RequestType.SEND_DATA, respError, null, null)) {
                        // nothing
                    }

                    return Single.empty();
                },
                error -> {
                    if (!reportError(ErrorUIType.UI, null, null, null, error)) {
                    }

                    return Single.empty();
                }).doOnSuccess(resp -> {
            // Copies each config value into settings. Values that go through a remoteFlag layer
            // are written only when that layer exists; a null remoteFlag leaves the setting
            // untouched.
            AppConfigResponse.AppConfig data = resp.getPayload();

            AppSettings settings = getApp().getSettings();

            settings.showAdvertScreen.setValue(data.isShowAdvert());

            settings.showBooksPriceList.setValue(data.isBooksPriceList());
            settings.showBooksPriceListStandalone.setValue(data.isBooksPriceListStandalone());
            settings.showCalendarsPriceList.setValue(data.isCalendarsPriceList());
            settings.showCalendarsPriceListStandalone.setValue(data.isCalendarsPriceListStandalone());
            settings.showHaggadotPriceList.setValue(data.isHaggadotPriceList());
            settings.showHaggadotPriceListStandalone.setValue(data.isHaggadotPriceListStandalone());
            settings.showMosaicPriceList.setValue(data.isMosaicPriceList());
            settings.showMosaicPriceListStandalone.setValue(data.isMosaicPriceListStandalone());
            settings.showTilesPriceList.setValue(data.isTilesPriceList());
            settings.showTilesPriceListStandalone.setValue(data.isTilesPriceListStandalone());

            settings.showAccessibilityStandalone.setValue(data.isShowAccessibilityStandalone());

            settings.orderlistUri.setValue(data.getOrderlistUri());

            settings.orderlistStandalone.setValue(data.isShowOrderlistStandalone());

            if (settings.presentIconForAnonymous.remoteFlag != null) {
                settings.presentIconForAnonymous.remoteFlag.setValue(data.isShowPresent());
            }

            if (settings.peltedorEnabled.remoteFlag != null) {
                settings.peltedorEnabled.remoteFlag.setValue(data.isPeltedorEnabled());
            }

            AppConfigResponse.PeltedorSettings s = data.getPeltedor();
            // Each peltedor section is parsed into its own setting; only the gppicker config
            // passes true as the third argument.
            settings.peltedorGpPicker.write(LupaGroupaProtocol.parsePeltedorConfig(s.getGppicker(), false, true, TAG));
            settings.peltedorAlbumList.write(LupaGroupaProtocol.parsePeltedorConfig(s.getAlbumList(), false, false, TAG));
            settings.peltedorBookEditor.write(LupaGroupaProtocol.parsePeltedorConfig(s.getBookEditor(), false, false, TAG));
            settings.peltedorThemeCategories.write(LupaGroupaProtocol.parsePeltedorConfig(s.getThemeCategories(), false, false, TAG));
            settings.peltedorThemeCovers.write(LupaGroupaProtocol.parsePeltedorConfig(s.getThemeCovers(), false, false, TAG));
            settings.peltedorThemeCoversHaggadah.write(LupaGroupaProtocol.parsePeltedorConfig(s.getThemeCoversHaggadah(), false, false, TAG));

            settings.apiDomainRemoteInfo.write(LupaGroupaProtocol.parseApiDomains(data.getDomains()));

            if (settings.feedbackKind.remoteFlag != null) {
                settings.feedbackKind.remoteFlag.write(FeedbackKind.fromCodeOrDefault(data.getFeedback(), null));
            }

            settings.whatsappUri.setValue(data.getWhatsappUri());

            if (settings.calendarNative.remoteFlag != null) {
                settings.calendarNative.remoteFlag.setValue(data.isShowCalendar());
            }

            if (settings.debugAllowDeleteAccount.remoteFlag != null) {
                settings.debugAllowDeleteAccount.remoteFlag.setValue(data.isDeleteAccountVisible());
            }

            if (settings.apiDeleteAccount.remoteFlag != null) {
                settings.apiDeleteAccount.remoteFlag.setValue(data.isDeleteAccountApiV2());
            }

            if (settings.apiDeleteAlbum.remoteFlag != null) {
                settings.apiDeleteAlbum.remoteFlag.setValue(data.isDeleteAlbumApiV2());
            }

            if (settings.gallerySourceGooglePhotos.remoteFlag != null) {
                // The effective mode is read before and after the write, so
                // onGooglePhotosModeChanged fires only when the resolved value changes. An unknown
                // protocol code writes the remote flag's default. Example: mode was X, server
                // sends an unknown code, the default resolves to X, so no callback.
                GooglePhotosMode was = settings.gallerySourceGooglePhotos.resolveDefault();

                GooglePhotosMode newVal = GooglePhotosMode.findByProtocolCode(data.getGooglePhotos()).orElse(null);
                if (newVal != null) {
                    settings.gallerySourceGooglePhotos.remoteFlag.write(newVal);
                } else {
                    settings.gallerySourceGooglePhotos.remoteFlag.write(settings.gallerySourceGooglePhotos.remoteFlag.defaultValue);
                }

                GooglePhotosMode now = settings.gallerySourceGooglePhotos.resolveDefault();

                if (was != now) {
                    Loggy.debug(TAG, "startAppSettingsRequest: [google_photos] was: " + was + " new: " + now);
                    getMainActivity().onGooglePhotosModeChanged();
                }
            }

            if (settings.gallerySourceInstagram.remoteFlag != null) {
                settings.gallerySourceInstagram.remoteFlag.setValue(data.isShowInstagram());
            }

            if (settings.spreadEditor.remoteFlag != null) {
                settings.spreadEditor.remoteFlag.setValue(data.isShowSpreadEditor());
            }

            if (settings.checkoutFlow.remoteFlag != null) {
                // Same fallback: an unrecognised checkout code stores the remote flag's default
                // instead of keeping the previous value.
                FlowGoBasket.FlowKind kind = FlowGoBasket.FlowKind.findByProtocolCode(data.getCheckout()).orElse(null);
                if (kind != null) {
                    settings.checkoutFlow.remoteFlag.write(kind);
                } else {
                    settings.checkoutFlow.remoteFlag.write(settings.checkoutFlow.remoteFlag.defaultValue);
                }
            }

            if (settings.debugEditorPollInt.remoteFlag != null) {
                int value = data.getEditorPollInterval();

                // Zero is taken as "not set": instead of storing 0, the remote flag is reset to
                // its default.
                if (value != 0) {
                    settings.debugEditorPollInt.remoteFlag.setValue(value);
                } else {
                    settings.resetFlagsToDefault(Collections.singletonList(settings.debugEditorPollInt.remoteFlag), false, null);
                }
            }

            if (settings.anonymousRole.remoteFlag != null) {
                settings.anonymousRole.remoteFlag.write(LupaGroupaProtocol.parseAnonymousRole(data.getAnonymous()));
            }

            // Called only after the API domain info and the other settings above have been
            // written.
            getApp().configureServers();

            // Two character filters are set: FONT from the text languages and charFilter, TEXT
            // from the field languages and charFilterFields.
            getApp().getCharFilterPool().setText(CharFilterPool.Kind.FONT, LupaGroupaProtocol.parseCharFilter(data.getTextsLanguages(), data.getCharFilter(), "for " + CharFilterPool.Kind.FONT));
            getApp().getCharFilterPool().setText(CharFilterPool.Kind.TEXT, LupaGroupaProtocol.parseCharFilter(data.getFieldLanguages(), data.getCharFilterFields(), "for " + CharFilterPool.Kind.TEXT));

            if (settings.loginFacebook.remoteFlag != null) {
                settings.loginFacebook.remoteFlag.setValue(data.isShowFacebook());
            }

            getMainActivity().refreshMenu();

            Loggy.debug(TAG, "startAppSettingsRequest: data.isShowScreen() " + data.isShowScreen());
        }).doFinally(() -> {
            appSettingsRequest = null;
            if (isResumed()) {
                startTimer();
            }
        }).subscribe();
    }

    public final void stopAppSettingsRequest() {
        Loggy.debug(TAG, "stopAppSettingsRequest:");
        if (appSettingsRequest != null) {
            appSettingsRequest.dispose();
            appSettingsRequest = null;
        }
    }

    /**
     * Started from onResume only for a stored token of a non-anonymous user; the resolved
     * profileFlow is passed to getProfile.
     */
    public final void startGetProfileRequest() {
        stopGetProfileRequest();

        Loggy.debug(TAG, "startGetProfileRequest");

        profileRequest = wrapRequest(false, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().getProfile(getApp().getSettings().profileFlow.resolveDefault())
                        .subscribeOn(getApp().getIoScheduler()),
                respError -> {
                    profileRequest = null;
                    Loggy.debug(TAG, "startGetProfileRequest: server error");

                    if (!reportError(ErrorUIType.UI, RequestType.GET_DATA, respError, null, null)) {
                        startTimer();
                    }

                    return Single.empty();
                },
                error -> {
                    profileRequest = null;
                    Loggy.info(TAG, "startGetProfileRequest: network error");

                    if (!reportError(ErrorUIType.UI, null, null, null, error)) {
                        startTimer();
                    }

                    return Single.empty();
                }).doOnSuccess(resp -> {
            profileRequest = null;

            // A null payload is not treated as an error: it is logged with the stored user id and
            // sent to the crash reporter as a message, and the timer is still tried.
            if (resp.getPayload() == null) {
                LupaApplication application = getApp();
                String uid = application.getSettings().getUserId();
                Loggy.info(TAG, "startGetProfileRequest: resp null - user id [" + uid + "]");
                application.getCrashReporter().logMessage("Splash - Get Profile - null - uid[" + uid + "]");
            } else {
                getMainActivity().updateUserInfo(
                        resp.getPayload().getFirstName(),
                        resp.getPayload().getLastName(),
                        resp.getPayload().getEmail(),
                        false);
            }

            startTimer();
        }).subscribe();
    }

    public final void stopGetProfileRequest() {
        Loggy.debug(TAG, "stopGetProfileRequest");
        if (profileRequest != null) {
            final Disposable r = profileRequest;
            profileRequest = null;
            r.dispose();
        }
    }

    public final void stopUploadSnapshotsCompleteRequest() {
        if (snapshotsRequest != null) {
            Loggy.debug(TAG, "stopUploadSnapshotsCompleteRequest");
            final Disposable r = snapshotsRequest;
            snapshotsRequest = null;
            r.dispose();
        }
    }

    /**
     * Reads the saved snapshots operation; with none, no request starts, snapshotsRequest stays
     * null and the gate is not held.
     */
    public final void startUploadSnapshotsCompleteRequest() {
        stopUploadSnapshotsCompleteRequest();

        final SnapshotsProcessParams op = getApp().getSettings().snapshotsOp.read();
        if (op == null) {
            Loggy.debug(TAG, "startUploadSnapshotsCompleteRequest: no op");
            return;
        }

        Loggy.debug(TAG, "startUploadSnapshotsCompleteRequest: was op - " + op);

        snapshotsRequest = wrapRequest(false, ErrorUIType.LOG, RequestType.SEND_DATA, SnapshotsProcessFragment.buildNotifyRequest(false, op, getApp().getProtocol()),
                respError -> {
                    snapshotsRequest = null;
                    Loggy.debug(TAG, "startUploadSnapshotsCompleteRequest: server error");

                    if (!reportError(ErrorUIType.LOG, RequestType.SEND_DATA, respError, null, null)) {
                        startTimer();
                    }

                    return Single.empty();
                },
                error -> {
                    snapshotsRequest = null;

                    // A network error drops the saved operation so later resumes find none, while
                    // a server error keeps it; success also clears it.
                    getApp().getSettings().snapshotsOp.write(null);

                    Loggy.info(TAG, "startUploadSnapshotsCompleteRequest: network error");

                    if (!reportError(ErrorUIType.LOG, null, null, null, error)) {
                        startTimer();
                    }

                    return Single.empty();
                }).doOnSuccess(resp -> {
            snapshotsRequest = null;

            getApp().getSettings().snapshotsOp.write(null);

            startTimer();
        }).subscribe();
    }

    public final void startAnonymousLogin() {
        startAnonymousLoginRequest(0);
    }

    /**
     * oldCallCount counts failed attempts. Counts 0 to 3 each send a request, and a failure whose
     * reportError returns false calls again with count plus one; at count 4 the account is wiped
     * instead, so at most four logins are tried per chain.
     */
    public final void startAnonymousLoginRequest(int oldCallCount) {
        stopAnonymousLoginRequest();

        Loggy.debug(TAG, "startAnonymousLoginRequest: retryNum: " + oldCallCount);

        if (oldCallCount > 3) {
            Loggy.debug(TAG, "startAnonymousLoginRequest: [retryNum: " + oldCallCount + "] too many retries - will go to login");

            // let's ERASE all and go to login
            final LupaApplication platf = getApp();
            final AppSettings settings = platf.getSettings();
            // Clears the account info and the protocol token, refreshes the menu and resends the
            // device token, then lets the splash continue with no session.
            settings.saveAccountInfo("", "", "", "", "", false, AccountType.LUPA);
            platf.getProtocol().setToken(null);
            getMainActivity().refreshMenu();

            settings.setDeviceTokenDelivered(false);
            getMainActivity().sendDeviceTokenToServer();

            startTimer();
            return;
        }

        anonymousLoginRequest = wrapRequest(false, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().anonymousLogin()
                        .subscribeOn(getApp().getIoScheduler()),
                respError -> {
                    anonymousLoginRequest = null;
                    Loggy.debug(TAG, "startAnonymousLoginRequest [retryNum: " + oldCallCount + "] server error");

                    if (!reportError(ErrorUIType.UI, RequestType.GET_DATA, respError, null, null)) {
                        startAnonymousLoginRequest(oldCallCount + 1);
                    }

                    return Single.empty();
                },
                error -> {
                    anonymousLoginRequest = null;
                    Loggy.info(TAG, "startAnonymousLoginRequest: [retryNum: " + oldCallCount + "] network error");

                    if (!reportError(ErrorUIType.UI, null, null, null, error)) {
                        startAnonymousLoginRequest(oldCallCount + 1);
                    }

                    return Single.empty();
                }).doOnSuccess(resp -> {
            anonymousLoginRequest = null;

            UserResponse.UserProfile data = resp.getPayload();
            LupaApplication platf = getApp();
            AppSettings settings = platf.getSettings();

            // The saved account uses the server's master id as user id, the same id goes to
            // analytics, and the device token is marked undelivered and resent before the protocol
            // gets the new token.
            String token = data.getToken();
            String userId = data.getMasterId();
            settings.saveAccountInfo(data.getToken(),
                    userId,
                    "",
                    "",
                    "",
                    true,
                    AccountType.LUPA);
            platf.getAnalytics2().updateUser(userId, "", "", "");

            getMainActivity().refreshMenu();

            Loggy.debug(TAG, "startAnonymousLoginRequest success");

            settings.setDeviceTokenDelivered(false);
            getMainActivity().sendDeviceTokenToServer();

            platf.getProtocol().setToken(token);

            startTimer();
        }).subscribe();
    }

    public final void stopAnonymousLoginRequest() {
        Loggy.debug(TAG, "stopAnonymousLoginRequest");
        if (anonymousLoginRequest != null) {
            anonymousLoginRequest.dispose();
            anonymousLoginRequest = null;
        }
    }

    /**
     * Called from onResume to begin the watchdog and from each tick to continue it.
     */
    public final void scheduleMonitor() {
        // Posted on timerHandler, which stopTimer clears in onPause.
        timerHandler.postDelayed(monitorRunnable, 1000L); // once per second
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the calling thread, here the thread
        // running onCreate.
        timerHandler = new Handler();

        // Only the three saved flags are restored; videoPrepared, tickCount and timerStarted start
        // fresh.
        if (savedInstanceState != null) {
            videoCompleted = savedInstanceState.getBoolean(SAVE_VIDEO_COMPLETED);
            permissionsRequested = savedInstanceState.getBoolean(SAVE_PERMS_REQUESTED);
            permissionsGranted = savedInstanceState.getBoolean(SAVE_PERMS_GRANTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_splash, container, false);
    }

    @Override
    public void onPause() {
        // Cleared first so the next onResume can run startTimer's body again.
        timerStarted = false;

        // Every request is disposed and its field nulled, so a resume starts them from scratch;
        // stopTimer then removes the pending screen change and the watchdog tick.
        stopGetLicenseRequest();
        stopUploadSnapshotsCompleteRequest();
        stopAnonymousLoginRequest();
        stopAppSettingsRequest();
        stopGetProfileRequest();
        stopTimer();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The log reads the VideoView, so the view must exist by the time onResume runs.
        Loggy.debug(TAG, "onResume:"
                + " v.p: " + ((VideoView) getView().findViewById(R.id.video)).isPlaying()
                + " was.v.c:" + videoCompleted
                + " was.v.p:" + videoPrepared
                + " p.req: " + permissionsRequested
                + " p.gr: " + permissionsGranted);

        AppSettings settings = getApp().getSettings();

        String token = settings.getToken();
        // With an empty token, a user who logged in before gets no login request here and the
        // splash continues with no session; a user who never did is logged in anonymously.
        if (token.isEmpty()) {
            // not login yet
            Loggy.debug(TAG, "resume - no user token");

            if (settings.isUserWasLogin()) {
                Loggy.debug(TAG, "resume - user was login");
            } else {
                Loggy.debug(TAG, "resume - never login");
                startAnonymousLogin();
            }
        } else {
            // already login
            Loggy.debug(TAG, "resume - has user token");
            // The profile fetch and snapshot report run only for non-anonymous tokens.
            if (!settings.isAnonymousUser()) {
                startGetProfileRequest();
                startUploadSnapshotsCompleteRequest();
            }
        }

        // These steps run on every resume. The app-settings and license requests have just been
        // assigned, so the startTimer call below normally returns at the gate and the callbacks
        // call it again.
        startAppSettingsRequest();
        startGetLicenseRequest();
        requestPermissions();
        startTimer();

        // Fresh watchdog deadlines on each resume, counted from the first tick one second later.
        tickCount = 0;
        scheduleMonitor();
    }

    private static final String SAVE_VIDEO_COMPLETED = "SAVE_VIDEO_COMPLETED";
    private static final String SAVE_PERMS_REQUESTED = "SAVE_PERMS_REQUESTED";
    private static final String SAVE_PERMS_GRANTED = "SAVE_PERMS_GRANTED";

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a recreated fragment does not redo the video-ended or permission steps.
        outState.putBoolean(SAVE_VIDEO_COMPLETED, videoCompleted);
        outState.putBoolean(SAVE_PERMS_REQUESTED, permissionsRequested);
        outState.putBoolean(SAVE_PERMS_GRANTED, permissionsGranted);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LupaApplication app = (LupaApplication) getActivity().getApplication();

        // text "version name"
        final TextView tvVersionName = view.findViewById(R.id.tvVersionName);
        // The " Beta" suffix is appended to the app's version name for display.
        String versionName = app.getVersionName() + " Beta";

        VideoView videoHolder = view.findViewById(R.id.video);

        // Builds an android.resource URI from the package name and the raw resource id of the
        // splash video.
        String uriPath = "android.resource://" + "il.co.eltevik.lupagroupa" + "/" + R.raw.splash_video;
        Uri uri = Uri.parse(uriPath);

        videoHolder.setVideoURI(uri);
        // AUDIOFOCUS_NONE keeps playback from requesting audio focus, so other audio is not
        // interrupted.
        videoHolder.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);

        // create an object of media controller
        MediaController mediaController = new MediaController(getActivity());
        // The controller is attached but hidden, so no playback controls appear.
        mediaController.setVisibility(View.GONE);

        videoHolder.setMediaController(mediaController);
        videoHolder.requestFocus(AudioManager.AUDIOFOCUS_NONE);
        // Places the video surface above the fragment's window.
        videoHolder.setZOrderOnTop(true);

        videoHolder.setOnErrorListener((mediaPlayer, what, extra) -> {
            Loggy.debug(TAG, "onViewCreated.onError:"
                    + " is.r: " + isResumed()
                    + " was.v.c:" + videoCompleted
                    + " was.v.p:" + videoPrepared
                    + " p.req: " + permissionsRequested
                    + " p.gr: " + permissionsGranted
                    + " mp - w: " + what
                    + " e: " + extra);

            // A playback error ends the splash video the same way completion does.
            videoCompleted = true;
            onVideoEnded();

            // will be not called
            return true;
        });

        videoHolder.setOnCompletionListener(mediaPlayer -> {
            Loggy.debug(TAG, "onViewCreated.onCompletion:"
                    + " is.r: " + isResumed()
                    + " was.v.c:" + videoCompleted
                    + " was.v.p:" + videoPrepared
                    + " p.req: " + permissionsRequested
                    + " p.gr: " + permissionsGranted);

            videoCompleted = true;
            onVideoEnded();
        });

        videoHolder.setOnPreparedListener(mediaPlayer -> {
            Loggy.debug(TAG, "onViewCreated.onPrepare:"
                    + " v.p: " + mediaPlayer.isPlaying()
                    + " is.r: " + isResumed()
                    + " was.v.c:" + videoCompleted
                    + " was.v.p:" + videoPrepared
                    + " p.req: " + permissionsRequested
                    + " p.gr: " + permissionsGranted);

            // Only records readiness; the watchdog uses it to choose its deadlines.
            videoPrepared = true;
        });

        videoHolder.setOnInfoListener((mediaPlayer, what, extra) -> {
            Loggy.debug(TAG, "onViewCreated.onInfo:"
                    + "i.w: " + what
                    + " i.e: " + extra
                    + " v.p: " + mediaPlayer.isPlaying()
                    + " is.r: " + isResumed()
                    + " was.v.c:" + videoCompleted
                    + " was.v.p:" + videoPrepared
                    + " p.req: " + permissionsRequested
                    + " p.gr: " + permissionsGranted);

            // do no block
            return false;
        });

        // Playback starts as soon as the view is set up; from here the listeners and the watchdog
        // decide when the video counts as ended.
        videoHolder.start();
        tvVersionName.setText(versionName);

        // The 3 s minimum in nextScreenRunnable counts from this moment.
        startTime = new Date().getTime();
    }
}
