package com.jetbrains.app.daemon.endpoints.navigation.server

import io.ktor.server.routing.Route

/** The navigation API. Nothing names an endpoint of it, so it serves none. */
interface DaemonNavigationApiServer

class DaemonNavigationApiServerImpl : DaemonNavigationApiServer

fun Route.installDaemonNavigationApi(api: DaemonNavigationApiServer) {}
