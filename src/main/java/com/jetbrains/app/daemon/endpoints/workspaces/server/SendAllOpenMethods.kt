/*
 * Adapts a channel to the callback form that query collect takes. It ignores the scope and sends
 * each list of open methods it is given, suspending while the channel cannot take it.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

internal class SendAllOpenMethods(
        private val outgoing: SendChannel<List<OpenMethod>>
) : suspend (CoroutineScope, List<OpenMethod>) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, methods: List<OpenMethod>) {
        outgoing.send(methods)
    }
}
