/*
 * Adapts a channel to a FlowCollector so a flow of open method lists can be collected straight
 * into it. Each emitted list is sent as is; a closed channel makes emit throw.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class SendWorkspaceOpenMethods(
        private val outgoing: SendChannel<List<OpenMethod>>
) : FlowCollector<List<OpenMethod>> {

    override suspend fun emit(value: List<OpenMethod>) {
        outgoing.send(value)
    }
}
