/*
 * Wraps another SshConnectionService and caches its connections by ConnectionInfo, so a repeated
 * request returns the cached connection with the new config and prompt handler. One mutex
 * serializes every call, including the underlying connect.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PooledSshConnectionService(private val underlyingService: SshConnectionService) :
  SshConnectionService {
  private val mutex = Mutex()
  private val pool = mutableMapOf<ConnectionInfo, OpenSshConnection>()

  override suspend fun connect(openSshConfig: OpenSshConfig, promptHandler: SshPromptHandler, connectionInfo: ConnectionInfo): OpenSshConnection = mutex.withLock {
    val pooledConnection = pool[connectionInfo]
    if (pooledConnection == null) {
      val connection = underlyingService.connect(openSshConfig, promptHandler, connectionInfo)
      // Non-reusable connections are returned but never cached, so the next call with that info
      // connects again.
      if (connection.isReusable) {
        pool[connectionInfo] = connection
      }
      connection
    }
    else {
      pooledConnection.withConfig(openSshConfig, promptHandler)
    }
  }
}
