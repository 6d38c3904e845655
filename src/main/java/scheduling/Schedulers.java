package scheduling;

import io.reactivex.rxjava3.core.Scheduler;

/**
 * The background scheduler requests are subscribed on.
 */
public final class Schedulers {

    public static Scheduler io() {
        return io.reactivex.rxjava3.schedulers.Schedulers.io();
    }
}
