package com.jetbrains.app.daemon.endpoints.system.server.ws

import io.ktor.server.routing.Route

/** The system WebSocket API. Nothing names an endpoint of it, so it serves none. */
interface DaemonSystemWsApiServer

fun Route.installDaemonSystemWsApi(api: DaemonSystemWsApiServer) {}
