package com.jetbrains.app.daemon.endpoints.ijent.server

import io.ktor.server.routing.Route

/** The ijent API. Nothing names an endpoint of it, so it serves none. */
interface DaemonIjentApiServer

fun Route.installDaemonIjentApi(api: DaemonIjentApiServer) {}
