/*
 * Runs one agent connection activity against a client and its connection info. A terminated agent
 * connection counts as a normal end, and any other failure is logged under this file's tag rather
 * than rethrown.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import com.jetbrains.app.daemon.agent.client.AgentConnectionTerminatedException
import com.jetbrains.app.daemon.agent.client.AgentDeployer
import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.daemon.agent.deploy.daemon.DaemonAgentDeployer
import com.jetbrains.app.daemon.endpoints.remDev.server.agent.AgentConnectionActivity
import com.jetbrains.app.daemon.endpoints.ssh.server.ApiOpenSshConfigImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive

private val LOG = Logger.tag("DaemonAgentClientProvider")

internal suspend fun CoroutineScope.runAgentActivity(
    activity: AgentConnectionActivity,
    client: AgentClient,
    info: ConnectionInfo,
) {
    try {
        activity.runActivity(client, info)
    } catch (e: AgentConnectionTerminatedException) {
        // A terminated agent connection ends the activity without an error
    } catch (e: Throwable) {
        // If the surrounding scope was cancelled, ensureActive throws its cancellation exception
        // here, so a cancelled activity propagates instead of being logged as a failed startup
        // activity.
        ensureActive()
        LOG.error("Agent startup activity ${activity::class.simpleName} failed", e)
    }
}

/**
 * Hands out one AgentClient per SSH connection handle, creating it lazily on the first request and
 * sharing that pending creation among all concurrent callers. Each entry counts its waiters, so
 * that a creation nobody waits for any more can be cancelled and a failed one retried by the next
 * caller.
 */
class DaemonAgentClientProvider(
  private val coroutineScope: CoroutineScope,
  private val sshConnectionService: SshConnectionService,
  private val sshPromptHandlerRegistry: WebSocketPromptHandlerRegistry,
  private val sshConnectionRegistry: SshConnectionRegistry,
  private val connectionActivities: List<AgentConnectionActivity>,
) {
  /**
   * Guards clientMap and every entry's waiters count; both are read and written only inside
   * synchronized blocks on this object.
   */
  private val clientMapLock = Any()
  /**
   * Keyed by connection handle. An entry stays after its client is ready, so later calls get the
   * same client without deploying again.
   */
  private val clientMap = HashMap<String, AgentClientEntry>()

  /**
   * Registers as a waiter, awaits the shared deferred, and unregisters in finally. Example: two
   * callers for handle h1 share one deferred; if both are cancelled before it completes, the
   * second release finds waiters at 0 and cancels it.
   */
  suspend fun get(connectionHandle: String): AgentClient {
    val agentClientEntry = acquireClientEntry(connectionHandle)
    // Stays null when await returns or fails with an ordinary exception; only a
    // CancellationException is recorded.
    var cancellationCause: CancellationException? = null
    return try {
      agentClientEntry.deferred.await()
    }
    catch (e: CancellationException) {
      cancellationCause = e
      throw e
    }
    finally {
      releaseClientEntry(connectionHandle, agentClientEntry, cancellationCause)
    }
  }

  /**
   * The deferred is created inside getOrPut under the lock, so concurrent first calls for one
   * handle start a single job; if the registry lookups throw, nothing is stored and get fails
   * before any waiter is counted.
   */
  private fun acquireClientEntry(connectionHandle: String): AgentClientEntry {
    synchronized(clientMapLock) {
      val agentClientEntry = clientMap.getOrPut(connectionHandle) {
        AgentClientEntry(createAgentDeferred(connectionHandle))
      }
      agentClientEntry.waiters += 1
      return agentClientEntry
    }
  }

  // When the last waiter is cancelled before the agent is ready, the pending deployment is dropped and cancelled;
  // a failed deployment is dropped by the first waiter that sees it.
  private fun releaseClientEntry(
    connectionHandle: String,
    agentClientEntry: AgentClientEntry,
    cancellationCause: CancellationException?,
  ) {
    val deferredToCancel = synchronized(clientMapLock) {
      // Another caller may already have removed this entry; its count no longer matters, so
      // nothing more is done.
      if (clientMap[connectionHandle] !== agentClientEntry) return

      agentClientEntry.waiters -= 1
      if (agentClientEntry.waiters < 0) {
        error("Unexpected negative agent client waiter count")
      }
      // Deferred.isCancelled is also true when the async block failed with an exception, so this
      // branch covers failed creations as well as cancelled ones.
      if (agentClientEntry.deferred.isCancelled) {
        // A failed deployment is not kept: the next caller deploys again
        clientMap.remove(connectionHandle)
        null
      }
      else if (cancellationCause != null && agentClientEntry.waiters == 0 && !agentClientEntry.deferred.isCompleted) {
        // Only when the last waiter was cancelled and the job is unfinished is it dropped; a
        // waiter that returned normally never cancels, and while others still wait the job keeps
        // running for them.
        clientMap.remove(connectionHandle)
        agentClientEntry.deferred
      }
      else {
        null
      }
    }
    // Cancelling after the synchronized block keeps clientMapLock free while cancellation runs.
    if (deferredToCancel != null && cancellationCause != null) {
      deferredToCancel.cancel(cancellationCause)
    }
  }

  /**
   * Reads the connection info and prompt handler at once, under the caller's lock, then starts an
   * async job in the provider's scope. That job completes with the client after AgentClient.create
   * returns and the startup activities are launched, without awaiting those activities.
   */
  private fun createAgentDeferred(connectionHandle: String): Deferred<AgentClient> {
    val connectionInfo = sshConnectionRegistry[connectionHandle].connectionInfo
    val promptHandler = sshPromptHandlerRegistry[connectionHandle]
    val openSshConfig = ApiOpenSshConfigImpl()
    return coroutineScope.async {
      val newClient: AgentClient = AgentClient.create(
        logger = Logger.tag("DaemonAgent_$connectionHandle"),
        object : AgentDeployer {
          override suspend fun deployAgent(): AgentConnectionDetails {
            val (sshProcess, agentDeployment) = DaemonAgentDeployer.deploy(
              sshConnectionService,
              openSshConfig,
              promptHandler,
              connectionInfo,
              DAEMON_REMDEV_AGENT_BUILD_NUMBER,
              agentHandshakeVersionProvider(),
            )
            // The agent is reached through the SSH process's dynamic forwarding port, used below
            // as a loopback SOCKS proxy; a missing port or a REST endpoint that is not TCP makes
            // deployAgent throw IllegalStateException.
            val agentProxyPort = sshProcess.dynamicForwardingPort ?: error("Forwarding port is not available")
            val tcpListen = (agentDeployment.restListenOn as? DaemonListenOn.Tcp)
                            ?: error("Agent REST endpoint is unavailable or has wrong type: ${agentDeployment.restListenOn}")
            // Host and port are the agent's REST address from the deployment, and connections to
            // them go through the local SOCKS proxy.
            return AgentConnectionDetails(
              host = tcpListen.address,
              port = tcpListen.port,
              authToken = agentDeployment.authToken,
              proxy = createLoopbackProxy(agentProxyPort)
            )
          }
        })
      // Launched on coroutineScope itself rather than inside this async block, so the activities
      // belong to the provider's scope and the deferred does not wait for them.
      coroutineScope.launch(CoroutineName("AgentStartupActivities_$connectionHandle")) {
        executeActivities(newClient, connectionInfo)
      }
      newClient
    }
  }

  /**
   * Launches one child coroutine per activity in the receiver scope, so activities run
   * concurrently and none waits for another.
   */
  private fun CoroutineScope.executeActivities(
    agentClient: AgentClient,
    connectionInfo: ConnectionInfo,
  ) = connectionActivities.forEach { activity ->
    launch(block = RunAgentActivity(activity, agentClient, connectionInfo))
  }

  /**
   * Builds a SOCKS proxy on the local loopback address at the forwarded port, given as a literal
   * IP string.
   */
  private fun createLoopbackProxy(port: Int): Proxy {
    val address = Inet4Address.getLoopbackAddress().hostAddress
    return Proxy(Proxy.Type.SOCKS, InetSocketAddress(address, port))
  }

  /**
   * One shared creation per handle; waiters counts the callers currently inside get for it.
   */
  private class AgentClientEntry(
    val deferred: Deferred<AgentClient>,
    var waiters: Int = 0,
  )

  /**
   * Builds one version from 0, the network API date constant and the agent build number, and
   * passes it as both arguments of AgentHandshakeVersionProvider.
   */
  private fun agentHandshakeVersionProvider(): AgentHandshakeVersionProvider {
    val agentVersion = AgentHandshakeVersionNumber(0, DAEMON_REMDEV_AGENT_NETWORK_API_DATE, DAEMON_REMDEV_AGENT_BUILD_NUMBER)
    return AgentHandshakeVersionProvider(agentVersion, agentVersion)
  }
}
