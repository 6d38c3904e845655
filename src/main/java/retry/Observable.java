package retry;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Function;

import org.reactivestreams.Publisher;

/**
 * The app's Rx retry helper.
 */
public final class Observable {

    private Observable() {
    }

    /**
     * For retryWhen: each failure is retried after a delay that starts at initialDelayMillis and
     * grows by factor on every retry (with 2 and 1000: 1 s, 2 s, 4 s, ...), on the given scheduler.
     * After maxRetries retries the failure is passed on.
     */
    public static final class RetryPolicy implements Function<Flowable<Throwable>, Publisher<?>> {
        private final Scheduler scheduler;
        private final int factor;
        private final long initialDelayMillis;
        private final int maxRetries;

        public RetryPolicy(Scheduler scheduler, int factor, long initialDelayMillis, int maxRetries) {
            this.scheduler = scheduler;
            this.factor = factor;
            this.initialDelayMillis = initialDelayMillis;
            this.maxRetries = maxRetries;
        }

        @Override
        public Publisher<?> apply(Flowable<Throwable> errors) {
            AtomicInteger retries = new AtomicInteger();
            return errors.flatMap(error -> {
                int retry = retries.getAndIncrement();
                if (retry >= maxRetries) {
                    return Flowable.error(error);
                }
                long delay = initialDelayMillis;
                for (int i = 0; i < retry; i++) {
                    delay *= factor;
                }
                return Flowable.timer(delay, TimeUnit.MILLISECONDS, scheduler);
            });
        }
    }
}
