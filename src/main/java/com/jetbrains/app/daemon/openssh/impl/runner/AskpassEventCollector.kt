/*
 * Collects a flow of SSH events and, for each askpass request, notifies every listener held by the
 * agent, passing the same context each time.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.SshEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AskpassEventCollector(
    private val agent: CliSshAgentInterface,
    private val context: SshAddContext,
) : FlowCollector<SshEvent> {
    override suspend fun emit(event: SshEvent) {
        // Every other event type is silently ignored.
        if (event is SshEvent.AskpassRequested) {
            for (listener in agent.sshListeners) {
                listener.onSshAddAskpassRequest(context)
            }
        }
    }
}
