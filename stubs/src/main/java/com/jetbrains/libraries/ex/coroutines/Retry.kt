// Stand-in for the unpublished com.jetbrains.libraries.ex helper library: only the members this project calls.
package com.jetbrains.libraries.ex.coroutines

import kotlin.time.Duration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Runs [block] again and again until the caller is cancelled, waiting [delayTransform] (of the 1-based attempt)
 * after each run; a failure goes to [onException].
 */
suspend fun retryForever(
  delayTransform: (attempt: Int) -> Duration,
  onException: (Throwable) -> Unit,
  block: suspend () -> Unit,
): Nothing {
  var attempt = 0
  while (true) {
    attempt++
    try {
      block()
    } catch (e: Throwable) {
      currentCoroutineContext().ensureActive()
      onException(e)
    }
    delay(delayTransform(attempt))
  }
}
