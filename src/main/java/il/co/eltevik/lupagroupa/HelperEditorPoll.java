/*
 * Repeatedly asks the server whether the album tree held by an Owner is still current, using a
 * Handler for timing and at most one request in flight. onCheckDate is the decision point: it
 * checks the owner, its data, the loading state and the debugEditorPoll setting, then posts
 * tickTask after debugEditorPollInt seconds, or at once after a resume. tick checks again and
 * calls startCheckRequest, whose outcome feeds back into onCheckDate as NO_CHANGE, OUTDATED,
 * SERVER_ERROR or NETWORK_ERROR, so each answer can schedule the next poll. createHandler must run
 * before onCheckDate can reach the Handler, and stopPolling ends both the pending tick and the
 * running request.
 */
package il.co.eltevik.lupagroupa;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import il.co.eltevik.lupagroupa.editor.PageEditCacheItem;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Single;

import app.settings.AppSettings;

public class HelperEditorPoll {

    /**
     * RESUMED gives the next tick a zero delay; NEW_DATA is the only event still handled while the
     * owner is loading.
     */
    public enum CheckDateEvent {
        NO_CHANGE,
        OUTDATED,
        NEW_DATA,
        RESUMED,
        SERVER_ERROR,
        NETWORK_ERROR,
        ;

        public static CheckDateEvent[] all() {
            return new CheckDateEvent[] { NO_CHANGE, OUTDATED, NEW_DATA, RESUMED, SERVER_ERROR, NETWORK_ERROR,};
        }
    }

    /**
     * Supplies what each step checks: getCacheItem must be non-null for polling to go on,
     * isLoading suppresses scheduling, and canReloadData decides whether an OUTDATED answer stops
     * polling.
     */
    public interface Owner {

        BaseFragment getFragment();

        PageEditCacheItem getCacheItem();

        boolean isLoading();

        boolean canReloadData();

    }

    /**
     * Checked for null at each entry point; a null owner makes the step log and return.
     */
    public Owner owner;
    /**
     * Null until createHandler runs.
     */
    public Handler handler;
    /**
     * Non-null only while a check request is running; cleared by doFinally or cancelRequest.
     */
    public Disposable pollDisposable;
    /**
     * Set by a RESUMED event and cleared only when a tick is actually scheduled, so a resume that
     * arrives while nothing can be scheduled still gives the next scheduled tick a zero delay.
     */
    public boolean resumed;
    public final String name;

    public HelperEditorPoll(Owner owner, String who) {
        this.owner = owner;
        this.name = who;
    }

    public void createHandler() {
        // The no-argument Handler binds to the calling thread's Looper, so tickTask later runs on
        // that thread.
        handler = new Handler();
    }

    /**
     * Drops every pending post of this handler but leaves a running request alone; stopPolling
     * cancels both.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null); // also cancel tick
        }
    }

    public final void cancelTick() {
        if (handler != null) {
            handler.removeCallbacks(tickTask);
        }
    }

    public void onNewData() {
        onCheckDate(CheckDateEvent.NEW_DATA);
    }

    public void onNoChange() {
        onCheckDate(CheckDateEvent.NO_CHANGE);
    }

    public void stopPolling() {
        cancelTick();
        cancelRequest();
    }

    public void onResumed() {
        onCheckDate(CheckDateEvent.RESUMED);
    }

    /**
     * One shared Runnable instance, so removeCallbacks and hasCallbacks can find the posted tick.
     */
    public final Runnable tickTask = () -> tick();

    public final void tick() {
        // Removing queued copies first matters below API 29, where onCheckDate cannot see an
        // already scheduled tick and may post a second one.
        cancelTick();
        // actually this call is "delayed" call that starts asynchronous observer chain
        // so it is the place that will be re-run when delayed
        // so here we can stop everything or ignore everything
        final Owner o = owner;
        if (o == null) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateTick: [" + name + "] no owner");
            return;
        }
        final PageEditCacheItem item = owner.getCacheItem();
        if (item == null) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateTick: [" + name + "]" + " no data");
            return;
        }
        BaseFragment fragment = owner.getFragment();
        final AppSettings settings = fragment.getApp().getSettings();
        if (!settings.debugEditorPoll.getValue()) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateTick: [" + name + "]" + " poll is disabled");
            return;
        }
        startCheckRequest();
    }

    public final void onCheckDate(CheckDateEvent who) {
        // actually this call is "decision maker" method
        // so here we can check for all stuff and decide if something can be done or not
        // so here we start or not next stuff
        Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + "  " + who);
        if (who == CheckDateEvent.RESUMED) {
            resumed = true;
        }
        final Owner o = owner;
        if (o == null) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " no owner");
            return;
        }
        final PageEditCacheItem item = owner.getCacheItem();
        if (item == null) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] no data");
            return;
        }
        // Every event but NEW_DATA is dropped while the owner is loading, and nothing is scheduled
        // then.
        if (who != CheckDateEvent.NEW_DATA && owner.isLoading()) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] data is loading");
            return;
        }
        // OUTDATED with reloading allowed stops here without scheduling, so polling restarts only
        // when a later event such as NEW_DATA or RESUMED arrives; otherwise the code falls through
        // and schedules another check.
        if (who == CheckDateEvent.OUTDATED) {
            if (owner.canReloadData()) {
                Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] will get fresh data");
                return;
            } else {
                Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] "
                        + "owner disallows reloading data - postpone getting fresh data");
            }
        }
        BaseFragment fragment = owner.getFragment();
        final AppSettings settings = fragment.getApp().getSettings();
        if (!settings.debugEditorPoll.getValue()) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] poll is disabled");
            // A tick already queued would otherwise still fire; tick itself also checks the
            // setting.
            cancelTick();
            return;
        }
        final long time;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // Handler.hasCallbacks is available since API 29
                && handler.hasCallbacks(this.tickTask)) {
            Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] is scheduled");
            return;
        } else {
            if (resumed) {
                resumed = false;
                time = 0;
                Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "] [" + who + "] will tick soon");
            } else {
                // Example: an interval of 30 posts tickTask 30000 ms later; 0 or less schedules
                // nothing, which ends polling until another event arrives.
                time = settings.debugEditorPollInt.getValue();
                if (time <= 0) {
                    Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] interval"
                            + " = " + time + " <= 0");
                    return;
                }
                Loggy.debug("HelperEditorPoll", "handleCheckDateEvent: [" + name + "]" + " [" + who + "] will tick in " + time + " seconds");
            }
            handler.postDelayed(tickTask, time * 1000L);
        }
    }

    /**
     * Cancels any earlier request so at most one is in flight, then sends the album token with the
     * stored creation time. Without a creation time no request is made and no event follows, so
     * polling stops.
     */
    public final void startCheckRequest() {
        cancelRequest();
        final Owner o = owner;
        if (o == null) {
            Loggy.debug("HelperEditorPoll", "startCheckDateRequest: [" + name + "] no owner");
            return;
        }
        final PageEditCacheItem item = owner.getCacheItem();
        if (item == null) {
            Loggy.debug("HelperEditorPoll", "startCheckDateRequest: [" + name + "] no data");
            return;
        }
        final String creationTime = item.getTreeData().getCreationTime();
        if (TextUtils.isEmpty(creationTime)) {
            Loggy.debug("HelperEditorPoll", "startCheckDateRequest: [" + name + "] no creation time");
            return;
        }
        pollDisposable = owner.getFragment().wrapRequest(
                false,
                ErrorUIType.LOG,
                RequestType.GET_DATA,
                owner.getFragment().getApp().getProtocol().fetchAlbumCatalog(item.getTreeData().getAlbumToken(), creationTime),
                response -> {
                    // The message ERROR_TREE_OUTDATED maps to OUTDATED; any other error response
                    // is reported and treated as SERVER_ERROR, and both go back to onCheckDate,
                    // which may schedule the next tick.
                    if (TextUtils.equals(response.getErrorMessage(), "ERROR_TREE_OUTDATED")) {
                        Loggy.debug("HelperEditorPoll", "startCheckDateRequest: [" + name + "] outdated - mine: " + creationTime);
                        onCheckDate(CheckDateEvent.OUTDATED);
                        return Single.empty();
                    }
                    owner.getFragment().reportError(ErrorUIType.LOG, RequestType.GET_DATA, response, null, null);
                    onCheckDate(CheckDateEvent.SERVER_ERROR);
                    return Single.empty();
                },
                error -> {
                    owner.getFragment().reportError(ErrorUIType.LOG, RequestType.GET_DATA, null, null, error);
                    onCheckDate(CheckDateEvent.NETWORK_ERROR);
                    return Single.empty();
                })
                .doOnSuccess(response -> {
                    // A normal answer means the tree is unchanged, so the next tick is scheduled
                    // through NO_CHANGE.
                    onCheckDate(CheckDateEvent.NO_CHANGE);
                })
                .doFinally(() -> {
                    pollDisposable = null;
                })
                .subscribe();
    }

    public final void cancelRequest() {
        // The field is cleared before disposing, so a doFinally run during dispose finds it
        // already null.
        Disposable disposable = pollDisposable;
        if (disposable != null) {
            pollDisposable = null;
            disposable.dispose();
        }
    }

}
