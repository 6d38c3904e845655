/*
 * Supplies an Rx Scheduler that runs work on the Android main thread via a HandlerScheduler,
 * created lazily in MainHolder and passed through RxAndroidPlugins hooks.
 */
package scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Scheduler;

import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;

public final class AndroidSchedulers {

    public static final Scheduler mainThread = RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() throws Exception {
            return MainHolder.mainThreadScheduler;
        }
    });

    /**
     * Returns a Scheduler which executes actions on the Android main thread.
     */
    public static Scheduler getMainThread() {
        // The hook is applied on every call, so an override installed later still takes effect.
        return RxAndroidPlugins.onMainThreadScheduler(mainThread);
    }

    public static final class MainHolder {
        public static final Scheduler mainThreadScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
