package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import io.ktor.server.plugins.NotFoundException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The connection a client registered, under the handle it names it by in later calls. */
class SshConnectionContext(val connectionHandle: String, val connectionInfo: ConnectionInfo)

/** The SSH connections registered through the daemon's APIs, by handle. */
class SshConnectionRegistry {
  private val connections = ConcurrentHashMap<String, SshConnectionContext>()

  fun register(connectionInfo: ConnectionInfo): SshConnectionContext =
    SshConnectionContext(UUID.randomUUID().toString(), connectionInfo).also { connections[it.connectionHandle] = it }

  /** The connection of [connectionHandle]; an unknown handle answers 404 Not Found. */
  operator fun get(connectionHandle: String): SshConnectionContext =
    connections[connectionHandle] ?: throw NotFoundException("Unknown SSH connection: $connectionHandle")

  fun unregister(connectionHandle: String) {
    connections.remove(connectionHandle)
  }
}
