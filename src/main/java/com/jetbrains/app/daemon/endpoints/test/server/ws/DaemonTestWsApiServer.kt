/*
 * Installs the test WebSocket route /test/version, an outgoing-only socket whose messages are
 * strings encoded with the String serializer. The first handler argument is ignored, and the
 * outgoing channel is handed to the API, which decides what is sent.
 */
package com.jetbrains.app.daemon.endpoints.test.server.ws

import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import io.ktor.server.routing.Route
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.builtins.serializer

/** WebSocket calls that tests make. */
interface DaemonTestWsApiServer {
    /** Sends the version the daemon was built with. */
    suspend fun version(outgoing: SendChannel<String>)
}

fun Route.installDaemonTestWsApi(api: DaemonTestWsApiServer) {
    serverWebSocketOut("/test/version", OutSerializers(String.serializer())) { _, outgoing ->
        api.version(outgoing)
    }
}
