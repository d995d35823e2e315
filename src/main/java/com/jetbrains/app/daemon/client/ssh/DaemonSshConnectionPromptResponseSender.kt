package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import kotlinx.coroutines.channels.SendChannel

// Sends the answer to a prompt back on the connection's events WebSocket.
internal class DaemonSshConnectionPromptResponseSender(
  private val output: SendChannel<PromptResponse>
) : suspend (PromptResponse) -> Unit? {
  override suspend fun invoke(response: PromptResponse): Unit? = output.send(response)
}
