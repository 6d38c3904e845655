package rx;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Function;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;

/**
 * Rx helpers shared by the upload steps.
 */
public final class RxUtils {

    private RxUtils() {
    }

    /**
     * For retryWhen: retries a failed step up to maxRetries times, waiting initialDelayMillis
     * before the first retry and factor times longer before each next one. Only errors of the given
     * classes are retried (any error when none is given); others end the chain at once.
     */
    public static class RetryWithDelay implements Function<Flowable<Throwable>, Publisher<?>> {
        private final Scheduler scheduler;
        private final int factor;
        private final long initialDelayMillis;
        private final int maxRetries;
        private final Class<? extends Throwable>[] retryOn;

        @SafeVarargs
        public RetryWithDelay(Scheduler scheduler, int factor, long initialDelayMillis, int maxRetries,
                              Class<? extends Throwable>... retryOn) {
            this.scheduler = scheduler;
            this.factor = factor;
            this.initialDelayMillis = initialDelayMillis;
            this.maxRetries = maxRetries;
            this.retryOn = retryOn;
        }

        @Override
        public Publisher<?> apply(Flowable<Throwable> errors) {
            final int[] attempt = {0};
            return errors.flatMap(error -> {
                if (!isRetryable(error) || attempt[0] >= maxRetries) {
                    return Flowable.error(error);
                }
                long delay = initialDelayMillis;
                for (int i = 0; i < attempt[0]; i++) {
                    delay *= factor;
                }
                attempt[0]++;
                return Flowable.timer(delay, TimeUnit.MILLISECONDS, scheduler);
            });
        }

        private boolean isRetryable(Throwable error) {
            if (retryOn == null || retryOn.length == 0) {
                return true;
            }
            for (Class<? extends Throwable> c : retryOn) {
                if (c != null && c.isInstance(error)) {
                    return true;
                }
            }
            return false;
        }
    }
}
