package com.jetbrains.app.daemon.endpoints.ijent.server.ws

import io.ktor.server.routing.Route

/** The ijent WebSocket API. Nothing names an endpoint of it, so it serves none. */
interface DaemonIjentWsApiServer

fun Route.installDaemonIjentWsApi(api: DaemonIjentWsApiServer) {}
