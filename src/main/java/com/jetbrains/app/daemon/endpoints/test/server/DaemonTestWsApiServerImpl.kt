/*
 * Answers the test version WebSocket call by sending the version string given at construction,
 * once, on the outgoing channel.
 */
package com.jetbrains.app.daemon.endpoints.test.server

import com.jetbrains.app.daemon.endpoints.test.server.ws.DaemonTestWsApiServer
import kotlinx.coroutines.channels.SendChannel

class DaemonTestWsApiServerImpl(private val version: String) : DaemonTestWsApiServer {
    override suspend fun version(outgoing: SendChannel<String>) {
        outgoing.send(version)
    }
}
