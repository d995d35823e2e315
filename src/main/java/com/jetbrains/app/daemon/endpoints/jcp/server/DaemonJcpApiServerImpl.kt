package com.jetbrains.app.daemon.endpoints.jcp.server

import com.jetbrains.app.daemon.auth.jcp.JcpHandler

import io.ktor.server.routing.Route

class DaemonJcpApiServerImpl(private val jcpHandler: JcpHandler)

/** [JcpHandler] offers nothing yet, so there is no route to install. */
fun Route.installDaemonJcpApi(api: DaemonJcpApiServerImpl) {
}
