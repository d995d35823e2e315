/*
 * Opens the probe connection by tunnelling a TCP socket through the SOCKS proxy that the SSH
 * process exposes on a local dynamic forwarding port. The target address is left unresolved, so
 * the proxy resolves the name. The socket has 5-second connect and read timeouts.
 */
package com.jetbrains.app.daemon.agent.deploy.redeploy

import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.ssh.SshProcess

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

class SocksAgentRedeployProbeConnector : AgentRedeployProbeConnector {
  override fun open(process: SshProcess, rpcListenOn: DaemonListenOn.Tcp): AgentVersionCheckConnection {
    // Throws IllegalStateException when the process has no dynamic forwarding port;
    // AgentVersionProbe turns this into a Failure.
    val port = process.dynamicForwardingPort
               ?: error("Dynamic SOCKS forwarding port is not available for Toolbox Agent probe")
    val proxy = Proxy(
      Proxy.Type.SOCKS,
      InetSocketAddress(Inet4Address.getLoopbackAddress().hostAddress, port),
    )
    val socket = Socket(proxy)
    socket.soTimeout = READ_TIMEOUT_MS
    try {
      socket.connect(
        InetSocketAddress.createUnresolved(
          rpcListenOn.address,
          rpcListenOn.port,
        ),
        CONNECT_TIMEOUT_MS,
      )
    } catch (e: Exception) {
      // Closes the socket after a failed connect so it is not leaked, then rethrows the original
      // exception.
      socket.close()
      throw e
    }
    return object : AgentVersionCheckConnection {
      override val input = socket.getInputStream()
      override val output = socket.getOutputStream()

      override fun close() {
        socket.close()
      }
    }
  }

  private companion object {
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000
  }
}
