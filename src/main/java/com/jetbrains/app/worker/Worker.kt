/*
 * Runs an action repeatedly in a named child coroutine, pausing for the period after each run
 * ends; a failed run is logged and the loop goes on until the worker is cancelled.
 */
package com.jetbrains.app.worker

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val LOG = Logger.tag("worker")

fun CoroutineScope.periodicWorker(
  debugName: String,
  initialDelay: Duration = Duration.ZERO,
  period: Duration,
  action: suspend CoroutineScope.() -> Unit
): Job {
  LOG.debug("'$debugName' starting with period $period")
  return launch(CoroutineName(debugName)) {
    delay(initialDelay)
    while (true) {
      try {
        // Children launched by the action are awaited here, and their failure surfaces as an
        // exception instead of cancelling the worker.
        coroutineScope {
          action()
        }
      }
      catch (e: Throwable) {
        // rethrows when the worker itself was cancelled
        currentCoroutineContext().ensureActive()
        LOG.error("'$debugName' iteration failed", e)
      }
      // Timed from the end of a run: a 1s period with a 300ms action starts runs about 1.3s apart.
      delay(period)
    }
  }
}
