/*
 * Implements an Rx Scheduler on top of an Android Handler: scheduleDirect and each HandlerWorker
 * post a ScheduledRunnable to the handler with the requested delay, and that wrapper both runs the
 * task and serves as its Disposable. A worker tags its messages with itself, so disposing the
 * worker removes all of its pending tasks at once.
 */
package scheduler;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;


import io.reactivex.rxjava3.core.Scheduler;

import kotlin.jvm.internal.Intrinsics;

public final class HandlerScheduler extends Scheduler {

    public final Handler handler;

    public HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler);
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) {
            Intrinsics.throwJavaNpe("run == null");
            return null;
        }
        if (unit == null) {
            Intrinsics.throwJavaNpe("unit == null");
            return null;
        }

        // Lets an installed RxJavaPlugins hook wrap the task before it is posted.
        run = RxJavaPlugins.onSchedule(run);

        ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
        // Delays are truncated to whole milliseconds, so 1500 microseconds becomes a 1 ms delay.
        handler.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    public static final class HandlerWorker extends Worker {

        public final Handler handler;

        public volatile boolean disposed;

        public HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) {
                Intrinsics.throwJavaNpe("run == null");
                return null;
            }
            if (unit == null) {
                Intrinsics.throwJavaNpe("unit == null");
                return null;
            }

            // Protect against race condition when posting
            // by checking and then removing on the handler.
            if (disposed) {
                return Disposable.disposed();
            }

            run = RxJavaPlugins.onSchedule(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
            Message message = Message.obtain(handler, scheduled);
            // Setting the worker as the message token is what lets dispose remove this task
            // together with every other task from this worker.
            message.obj = this;
            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // If dispose ran between the first check and the send, its removal may have missed
            // this message, so the task is removed here.
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return Disposable.disposed();
            }

            return scheduled;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {
            disposed = true;
            handler.removeCallbacksAndMessages(this /* token */);
        }
    }

    public static final class ScheduledRunnable implements Runnable, Disposable {
        public final Handler handler;
        public final Runnable runnable;

        public volatile boolean disposed; // Tracked solely for isDisposed().

        public ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {
            disposed = true;
            // Removing by identity only cancels the task if it has not started; it does not
            // interrupt one already running.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                // Errors from the task go to the global RxJava error handler instead of
                // propagating into the Handler's Looper.
                RxJavaPlugins.onError(t);
            }
        }
    }
}
