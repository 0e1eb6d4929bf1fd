package kr.dratenor.b2b.ui

import java.util.concurrent.CancellationException

/**
 * Runs [block] and wraps the outcome in a `Result`.
 *
 * Cancellation is rethrown; other exceptions become the returned failure.
 */
suspend inline fun <T> catchingBlock(crossinline block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        // This catch must come before Exception, which would otherwise turn cancellation into a
        // failure.
        throw cancellation
    } catch (failure: Exception) {
        Result.failure(failure)
    }
}
