/*
 * Lets optional handler functions replace or wrap schedulers as they are initialised or requested.
 * With no handler set, initScheduler runs the given Callable and onComputationScheduler returns
 * its argument unchanged. The handlers are volatile statics, so a change made on one thread is
 * seen by others. Failures from a handler or Callable leave through ExceptionHelper.wrapOrThrow.
 */
package app.dortetor;

import java.util.concurrent.Callable;

import functions.Function;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import retrofit2.ThrowNullPointer;

public final class RxSchedulerHooks {

	public static volatile Function<Callable<Scheduler>, Scheduler> initSchedulerHandler;

	public static volatile Function<Scheduler, Scheduler> computationSchedulerHandler;

	/**
	 * Any Throwable from the handler, checked or not, leaves through ExceptionHelper.wrapOrThrow.
	 */
	public static <T, R> R applyHandler(Function<T, R> handler, T u) {
		try {
			return handler.apply(u);
		} catch (Throwable ex) {
			throw ExceptionHelper.wrapOrThrow(ex);
		}
	}

	public static Scheduler applyInitHandler(Function<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> actual) {
		// A null scheduler from the handler is reported through ThrowNullPointer.withMessage with
		// the same message that callInitScheduler uses.
		Scheduler result = applyHandler(handler, actual);
		if (result == null) {
			ThrowNullPointer.withMessage("Scheduler Callable returned null");
		}
		return result;
	}

	/**
	 * A null result becomes a NullPointerException, which the catch below also passes through
	 * wrapOrThrow.
	 */
	public static Scheduler callInitScheduler(Callable<Scheduler> s) {
		try {
			Scheduler d = s.call();
			if (d == null) {
				throw new NullPointerException("Scheduler Callable returned null");
			}
			return d;
		} catch (Throwable ex) {
			throw ExceptionHelper.wrapOrThrow(ex);
		}
	}

	public static Scheduler initScheduler(Callable<Scheduler> s) {
		if (s == null) {
			ThrowNullPointer.withMessage("scheduler == null");
			return null;
		}
		// The volatile field is read once into a local, so the null check and the call use the
		// same handler even if another thread changes it in between.
		Function<Callable<Scheduler>, Scheduler> f = initSchedulerHandler;
		if (f == null) {
			// Without a handler, the Callable is run directly and its result is checked for null.
			return callInitScheduler(s);
		}
		return applyInitHandler(f, s);
	}

	public static Scheduler onComputationScheduler(Scheduler s) {
		if (s == null) {
			ThrowNullPointer.withMessage("scheduler == null");
			return null;
		}
		Function<Scheduler, Scheduler> f = computationSchedulerHandler;
		if (f == null) {
			// With no handler, the scheduler passes through unchanged.
			return s;
		}
		return applyHandler(f, s);
	}
}
