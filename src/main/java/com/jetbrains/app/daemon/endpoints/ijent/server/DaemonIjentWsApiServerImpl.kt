/*
 * Empty implementation of DaemonIjentWsApiServer, which declares no members.
 */
package com.jetbrains.app.daemon.endpoints.ijent.server

import com.jetbrains.app.daemon.endpoints.ijent.server.ws.DaemonIjentWsApiServer

class DaemonIjentWsApiServerImpl : DaemonIjentWsApiServer
