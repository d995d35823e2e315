/*
 * Wraps launcherInnerMain as a coroutine block. The Nothing type means launcherInnerMain never
 * returns normally.
 */
package com.jetbrains.app.daemon.entry.satellite

import kotlinx.coroutines.CoroutineScope

internal class RunLauncherInnerMain(
    private val args: Array<String>,
) : suspend (CoroutineScope) -> Nothing {
    override suspend fun invoke(scope: CoroutineScope): Nothing {
        launcherInnerMain(args)
    }
}
