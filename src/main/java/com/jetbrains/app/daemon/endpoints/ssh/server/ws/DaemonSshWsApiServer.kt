/*
 * Mounts the events WebSocket at /ssh/{connectionHandle}/events. It decodes PromptResponse
 * messages and encodes SshEventMessage ones, and hands each socket to
 * DaemonSshWsApiServerImpl.sshEvents for its whole life.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server.ws

import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import io.ktor.server.routing.Route

fun Route.installDaemonSshWsApi(api: DaemonSshWsApiServerImpl) {
  // The handle comes from the path segment; the socket is served until sshEvents returns.
  serverWebSocketInOut("/ssh/{connectionHandle}/events", InOutSerializers(PromptResponse.serializer(), SshEventMessage.serializer())) { call, incoming, outgoing ->
    api.sshEvents(call.requiredParameter("connectionHandle"), incoming, outgoing)
  }
}
