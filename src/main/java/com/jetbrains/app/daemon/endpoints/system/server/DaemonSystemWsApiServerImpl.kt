/*
 * Holds a coroutine context for the system WebSocket API, which declares no calls to implement.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.system.server.ws.DaemonSystemWsApiServer
import kotlin.coroutines.CoroutineContext

class DaemonSystemWsApiServerImpl(val context: CoroutineContext) : DaemonSystemWsApiServer
