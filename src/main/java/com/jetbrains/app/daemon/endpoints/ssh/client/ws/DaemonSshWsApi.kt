package com.jetbrains.app.daemon.endpoints.ssh.client.ws

import com.jetbrains.app.daemon.endpoints.runtime.client.clientWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** WebSocket client for the daemon's SSH service. */
interface DaemonSshWsApi {
  /** Hands the connection's prompts and process events, and the channel for the answers to the prompts, to [block]. */
  suspend fun sshEvents(connectionHandle: String, block: suspend (ReceiveChannel<SshEventMessage>, SendChannel<PromptResponse>) -> Unit)
}

fun HttpClient.daemonSshWsApi(): DaemonSshWsApi = DaemonSshWsApiImpl(this)

internal class DaemonSshWsApiImpl(private val client: HttpClient) : DaemonSshWsApi {
  override suspend fun sshEvents(connectionHandle: String, block: suspend (ReceiveChannel<SshEventMessage>, SendChannel<PromptResponse>) -> Unit) {
    val endpoint = "/ssh/${connectionHandle.encodeURLPathPart()}/events"
    client.clientWebSocketInOut(endpoint, InOutSerializers(SshEventMessage.serializer(), PromptResponse.serializer()), block)
  }
}
