package app.coroutines

import kotlin.coroutines.CoroutineContext

/**
 * Declared contravariant in T, so a Continuation<Any?> can accept the result of any coroutine.
 */
public interface Continuation<in T> {
    /**
     * The context of the coroutine that corresponds to this continuation.
     */
    public val context: CoroutineContext

    /**
     * Resumes the execution of the corresponding coroutine passing a successful or failed [result] as the
     * return value of the last suspension point.
     */
    public fun resumeWith(result: Result<T>)
}
