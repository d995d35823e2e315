package com.jetbrains.app.daemon.shared.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import kotlin.time.Duration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Runs [block] forever providing it the iteration number; an unexpected error is logged and followed by [errorDelay].
 * Cancellation of the calling coroutine ends the loop.
 */
internal suspend fun loopForever(
    logger: Logger,
    errorDelay: Duration,
    block: suspend (iteration: Int) -> Unit,
): Nothing {
    var iteration = 0
    while (true) {
        iteration++
        try {
            block(iteration)
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            logger.error(e)
            delay(errorDelay)
        }
    }
}

internal suspend fun <T> retry(logger: Logger, delayDuration: Duration, block: suspend (iter: Int) -> T?): T {
    return retry(logger, { delayDuration }, block).value
}

/**
 * If [block] returns `null` it will be retried after `delay(delayDuration(iter))`.
 *
 * [logger] is used to log any exception thrown from [block]
 */
internal suspend fun <T> retry(
    logger: Logger,
    delayDuration: (iter: Int) -> Duration,
    block: suspend (iter: Int) -> T?,
): RetriedValue<T> {
    var attempt = 0
    while (true) {
        attempt++
        try {
            block(attempt)?.let { value ->
                return RetriedValue(value = value, attempts = attempt)
            }
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            logger.error(e)
        }
        delay(delayDuration(attempt))
    }
}
