/*
 * Starts suspend blocks at once on the calling thread instead of dispatching them, using
 * kotlinx.coroutines internals that the file-level suppression makes reachable. The two extension
 * functions call the block as a plain function that takes a continuation, with the completion's
 * thread context set around that call. A thrown exception or an immediate result goes straight to
 * the completion; a block that suspends resumes the completion itself later. The scope variant
 * instead feeds an immediate result into the scope coroutine's completion state and returns it to
 * the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Runs the block in the current thread with the completion's thread context and resumes the completion
// directly unless the block suspended.
fun <T> (suspend () -> T).startCoroutineUndispatched(completion: Continuation<T>) {
    // The wrapped completion is the one passed to the block and the one resumed here, so every
    // path goes through it.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The finally block restores the previous thread context even when the block throws before
        // suspending.
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as (Continuation<T>) -> Any?).invoke(actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception thrown before the first suspension goes to the completion, not to the
        // caller, and the return keeps the completion from being resumed a second time.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the completion itself, so resuming it here
    // as well would complete it twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Same steps as the variant above, with the receiver passed as the first argument of the raw call.
 */
fun <T, R> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

// Runs the block in the current thread and returns its result, or COROUTINE_SUSPENDED while it or its children are still running.
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    // The scope coroutine itself is the continuation, so a later suspension resumes it directly.
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the exception sends it through makeCompletingOnce like any other result before
        // it is rethrown.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // The scope still has running children, so the caller suspends until the scope coroutine
    // completes.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    // Unwraps the internal state into the plain result value.
    return state.unboxState()
}
