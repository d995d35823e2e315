/*
 * Runs the given block inside withRete, passing it withRete's own scope rather than the scope
 * given to invoke.
 */
package com.jetbrains.app.daemon.entry.main

import fleet.kernel.rete.withRete
import kotlinx.coroutines.CoroutineScope

internal class RunWithRete<T>(
  private val block: suspend CoroutineScope.() -> T,
) : suspend (CoroutineScope) -> T {
  override suspend fun invoke(scope: CoroutineScope): T = withRete {
    block(this)
  }
}
