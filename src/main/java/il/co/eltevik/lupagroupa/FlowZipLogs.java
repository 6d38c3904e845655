/*
 * Runs a log-export flow inside a fragment, chosen by Mode: ARCHIVE builds a zip and keeps its
 * name, SEND zips the logs into memory and uploads them, CRASH asks the user first and then
 * collects and uploads, and INCBEH asks only when stored consent does not already settle the
 * question. Steps are chained through FlowCallback objects: collectStep collects and then posts
 * sendStep, and sendStep uploads and then posts the flow's own callback, so an upload through
 * these steps only follows a successful collection. Results live in the mutable fields zipName,
 * zipData, sent and confirmed, which onDismiss reads to call one of the overridable hooks.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import reactive.Single;

import app.net.response.OptionalPayloadResponse;
import app.net.response.ProtocolResponse;

import app.settings.AppSettings;

public class FlowZipLogs extends BaseFragment.Flow {

    public final Mode mode;
    /**
     * Passed to uploadLog as the identifier of the uploaded log.
     */
    public final String logId;
    /**
     * Becomes true only when the upload response reports isSuccess.
     */
    public boolean sent = false;
    /**
     * Set by the OK button of either the permission dialog or the crash dialog.
     */
    public boolean confirmed = false;
    public String zipName;
    /**
     * Filled only by collectLogs and read by sendZipData; archiveLogs leaves it unset.
     */
    public byte[] zipData;

    /**
     * Last step of the upload chain: uploads zipData, then posts the flow's callback whatever the
     * upload result.
     */
    public final BaseFragment.Flow.FlowCallback sendStep = () -> sendZipData(callback);

    /**
     * Ok path of the CRASH and INCBEH dialogs; collects the zip and posts sendStep only when
     * collection succeeds.
     */
    public final BaseFragment.Flow.FlowCallback collectStep = () -> collectLogs(sendStep);

    public enum Mode {
        ARCHIVE,
        SEND,
        CRASH,
        INCBEH,
        ;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Mode[] all() {
            return new Mode[] { ARCHIVE, SEND, CRASH, INCBEH };
        }
    }

    public FlowZipLogs(BaseFragment f, String logId, Mode mode) {
        super("zip-logs", f);
        this.mode = mode;
        this.logId = logId;
    }



    /**
     * The current license version is stored before the dialog is shown. OK then replaces it with
     * the marker "allowed", while Cancel leaves it, so after a decline checkIncorrectBehaviour
     * stays quiet until the license version changes. Both buttons set askedPermissionToSendLogs.
     * The return value is whatever showDialog reports.
     */
    public final boolean askPermission(FlowCallback okCallback, FlowCallback cancelCallback) {
        AppSettings settings = fragment.getApp().getSettings();
        settings.lastVersionAskedToSendLogs.setValue(fragment.getApp().getSettings().getLicenseVersion());
        return showDialog(
                fragment.getString(R.string.send_logs_permission_title),
                fragment.getString(R.string.send_logs_permission_message),
                null,
                0,
                fragment.getString(R.string.send_logs_button),
                fragment.getString(R.string.send_logs_permission_cancel),
                () -> {
                    // The dialog can be answered after the flow is disposed; the click is then
                    // ignored so no callback is posted.
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowZipLogs", "askPermission for incorrect behaviour: [" + this + "] - ok");
                    settings.askedPermissionToSendLogs.setValue(true);
                    settings.lastVersionAskedToSendLogs.setValue("allowed");
                    this.confirmed = true;
                    postCallback(okCallback);
                },
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowZipLogs", "askPermission for incorrect behaviour: [" + this + "] - cancel");
                    settings.askedPermissionToSendLogs.setValue(true);
                    postCallback(cancelCallback);
                },
                null,
                false);
    }

    /**
     * Traced cases: never asked leads to the dialog; stored value "allowed" posts okCallback at
     * once and returns true; asked, stored "3" but license now "4" leads to the dialog again;
     * asked, declined and versions equal returns false and posts neither callback.
     */
    public final boolean checkIncorrectBehaviour(FlowCallback okCallback, FlowCallback cancelCallback) {
        if (isDisposed()) {
            return false;
        }
        // let's ask user:
        // * if we've never asked
        // * if we've asked about different version of license
        AppSettings settings = fragment.getApp().getSettings();
        boolean askedPermissionToSendLogs = settings.askedPermissionToSendLogs.getValue();
        final String lastVersionAskedToSendLogs = settings.lastVersionAskedToSendLogs.getValue();
        final boolean lastVersionMatches = TextUtils.equals(lastVersionAskedToSendLogs, fragment.getApp().getSettings().getLicenseVersion());
        if (!askedPermissionToSendLogs) {
            return askPermission(okCallback, cancelCallback);
        } else if (TextUtils.equals(lastVersionAskedToSendLogs, "allowed")) {
            postCallback(okCallback);
            return true;
        }
        if (!lastVersionMatches) {
            return askPermission(okCallback, cancelCallback);
        }
        return false;
    }

    /**
     * Unlike askPermission this keeps no record in settings, so nothing here suppresses a later
     * prompt; OK marks confirmed, which onDismiss passes to onCrashFlags.
     */
    public final boolean askAboutCrash(FlowCallback okCallback, FlowCallback cancelCallback) {
        if (isDisposed()) {
            return false;
        }
        return showDialog(
                fragment.getString(R.string.crash_dialog_title),
                fragment.getString(R.string.crash_dialog_message),
                null,
                0,
                fragment.getString(R.string.send_logs_button),
                fragment.getString(R.string.crash_dialog_cancel),
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowZipLogs", "askAboutCrash: [" + this + "] - ok");
                    confirmed = true;
                    postCallback(okCallback);
                },
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowZipLogs", "askAboutCrash: [" + this + "] - cancel");
                    postCallback(cancelCallback);
                },
                null,
                false);
    }

    /**
     * Empty hooks for subclasses to override; they are called only from onDismiss.
     */
    public void onZipReady(String zipName) {
    }

    public void onFlagChanged(boolean sent) {
    }

    public void onCrashFlags(boolean confirmed, boolean sent) {
    }

    /**
     * Starts the chain for the mode and returns what its first step returns; false means nothing
     * was started, as for a disposed flow or an INCBEH case where consent was declined for this
     * license version.
     */
    public boolean runMode() {
        switch (mode) {
            case ARCHIVE: return archiveLogs(callback);
            case SEND: return collectLogs(sendStep);
            case CRASH: return askAboutCrash(collectStep, callback);
            case INCBEH: return checkIncorrectBehaviour(collectStep, callback);
        }
        return false;
    }

    /**
     * Builds the zip file on the io scheduler, then on the main thread hides the loader, keeps the
     * zip name and posts callback.
     */
    public final boolean archiveLogs(FlowCallback callback) {
        if (isDisposed()) {
            return false;
        }
        fragment.showLoader2();
        return subscribeFlow(Loggy.getLogsZip(fragment.getApp())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(error -> {
                    if (isDisposed()) {
                        return Single.empty();
                    }
                    fragment.hideLoader2();
                    fragment.showErrorToast(error);
                    return Single.empty();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(zipName -> {
                    if (isDisposed()) {
                        return;
                    }
                    fragment.hideLoader2();
                    this.zipName = zipName;
                    postCallback(callback);
                }));
    }

    /**
     * Same shape as archiveLogs, but the source yields a pair whose first is the zip name and
     * second its bytes, both kept for sendZipData.
     */
    public final boolean collectLogs(FlowCallback callback) {
        if (isDisposed()) {
            return false;
        }
        fragment.showLoader2();
        return subscribeFlow(Loggy.getLogsZipBytes(fragment.getApp())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(error -> {
                    if (isDisposed()) {
                        return Single.empty();
                    }
                    fragment.hideLoader2();
                    fragment.showErrorToast(error);
                    return Single.empty();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> {
                    if (isDisposed()) {
                        return;
                    }
                    fragment.hideLoader2();
                    zipName = result.first;
                    zipData = result.second;
                    postCallback(callback);
                }));
    }

    /**
     * Uploads zipData under logId; the third argument is true only in CRASH mode.
     */
    public boolean sendZipData(FlowCallback callback) {
        if (isDisposed()) {
            return false;
        }
        final ErrorUIType errorUIType = ErrorUIType.LOG;
        final RequestType requestType = RequestType.SEND_DATA;
        final boolean reportError = true;
        return subscribeFlow(runRequest(
                reportError,
                errorUIType,
                requestType,
                Single.from(fragment.getApp().getProtocol()
                        .uploadLog(logId, zipData, mode == Mode.CRASH)),
                response -> {
                    return Single.just(response);
                },
                error -> {
                    // A transport error becomes a response with error code -1, so doOnSuccess
                    // still runs and the callback is posted even when the upload failed.
                    ProtocolResponse<Object> r = new OptionalPayloadResponse();
                    r.setErrorCode(-1);
                    return Single.just((OptionalPayloadResponse) r);
                })
                .doOnSuccess(response -> {
                    if (isDisposed()) {
                        return;
                    }
                    // Only a response that reports isSuccess sets sent, which onDismiss later
                    // reports.
                    if (response.isSuccess()) {
                        sent = true;
                    }
                    postCallback(callback);
                }));
    }

    @Override
    public void onDismiss() {
        if (mode == Mode.ARCHIVE) {
            if (!TextUtils.isEmpty(zipName)) {
                onZipReady(zipName);
            }
        } else if (mode == Mode.CRASH) {
            onCrashFlags(confirmed, sent);
        } else if (mode == Mode.INCBEH) {
            onFlagChanged(sent);
        } else {
            onFlagChanged(sent);
        }
    }

}
