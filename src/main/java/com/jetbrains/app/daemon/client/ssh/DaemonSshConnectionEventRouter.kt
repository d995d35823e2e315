/*
 * Acts as a suspend function over two channels: it consumes SSH event messages and hands each one
 * to the connection, and prompt handlers get a sender that writes their answers to the output
 * channel.
 */
package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

// Routes incoming SSH events: process events go to the connection, prompt events to the prompt handler.
internal class DaemonSshConnectionEventRouter(
  private val connection: DaemonSshConnection
) : suspend (ReceiveChannel<SshEventMessage>, SendChannel<PromptResponse>) -> Unit {
  override suspend fun invoke(input: ReceiveChannel<SshEventMessage>, output: SendChannel<PromptResponse>) {
    // Runs until the input channel is closed, and each handler call returns before the next
    // message is taken.
    for (msg in input) {
      when (msg) {
        is SshEventMessage.ProcessEventMessage -> connection.handleProcessEvent(msg.processEvent)
        is SshEventMessage.PromptEventMessage -> connection.promptEventHandler.handlePromptEvent(
          msg.promptEvent,
          DaemonSshConnectionPromptResponseSender(output)
        )
      }
    }
  }
}
