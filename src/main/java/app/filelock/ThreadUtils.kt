/*
 * Thread helpers: put a ThreadLocal value into a coroutine context, and read the current thread's
 * id.
 */
package app.filelock

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.asContextElement as asCoroutineContextElement

@Suppress("NewApi")
fun <T : Any?> ThreadLocal<T>.asContextElement(value: T): CoroutineContext.Element = this.asCoroutineContextElement(value)
fun currentThreadId(): Long = Thread.currentThread().id
