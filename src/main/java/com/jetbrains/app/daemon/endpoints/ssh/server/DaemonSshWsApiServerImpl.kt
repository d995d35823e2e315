/*
 * Serves one connection's events WebSocket in two halves: a child coroutine sends the connection's
 * prompt events and process events, merged, to outgoing, while the calling coroutine hands each
 * incoming answer to the same prompt handler.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/** The events WebSocket of a connection: its prompts and process events go out, the answers to the prompts come in. */
class DaemonSshWsApiServerImpl(
  private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
  private val processTracker: SshProcessTracker,
) {
  suspend fun sshEvents(connectionHandle: String, incoming: ReceiveChannel<PromptResponse>, outgoing: SendChannel<SshEventMessage>) =
    coroutineScope {
      // Throws NotFoundException for an unknown handle before anything is launched.
      val promptHandler = promptHandlerRegistry[connectionHandle]
      val events = launch {
        merge(
          promptHandler.sshEvents.map { SshEventMessage.PromptEventMessage(it) },
          processTracker.processEvents(connectionHandle).map { SshEventMessage.ProcessEventMessage(it) },
        ).collect { outgoing.send(it) }
      }
      for (response in incoming) {
        promptHandler.processResponse(response)
      }
      // Both merged flows come from a shared flow and a state flow that never complete, so without
      // this cancel coroutineScope would wait on the sender forever after incoming closes.
      events.cancel()
    }
}
