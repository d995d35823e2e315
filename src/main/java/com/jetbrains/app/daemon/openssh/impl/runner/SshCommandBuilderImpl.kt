/*
 * Assembles OpenSSH argument arrays and process environments from ConnectionInfo. Each public
 * builder joins small array-returning helpers in a fixed order: the executable, then mode flags,
 * then shared options, then the port, config, identity and user@host arguments. The exec command
 * is the only one that appends the remote command after the target. Exec, port-forwarding and -G
 * config dumps share the same connection arguments, so the dump resolves the same host settings as
 * the real session.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.win.Win32ArgumentHelper
import java.net.InetAddress

fun encodeRemoteCommand(
  command: String,
  os: Os = Os.current,
  allowAmbiguousCommands: Boolean = allowsAmbiguousProcessCommands(),
): String {
  return when (os) {
    Os.Linux, Os.Mac -> command
    Os.Windows -> if (allowAmbiguousCommands) Win32ArgumentHelper.quoteArgument(command) else command
  }
}

/**
 * Any value other than a case-insensitive "false", including an unset (null) property, counts as
 * allowing ambiguous commands.
 */
private fun allowsAmbiguousProcessCommands(): Boolean {
  val value = System.getProperty("jdk.lang.Process.allowAmbiguousCommands")
  return !value.equals("false", ignoreCase = true)
}

open class SshCommandBuilderImpl : SshCommandBuilder {
  override fun buildExecCommand(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    command: List<String>,
    identityKeys: List<String>,
    dynamicForwardingPort: Int?,
    allocatePty: Boolean,
  ): Array<String> {
    // The command parts are joined with single spaces into one final argument, so ["ls", "-la"]
    // becomes "ls -la".
    return buildBaseArgs(sshExecutable) +
           buildDynamicForwardingArgs(dynamicForwardingPort) +
           buildSshArgs(allocatePty, connectionInfo.connectionTimeoutMillis) +
           buildConnectionArgs(connectionInfo, identityKeys) +
           // On Windows the command is quoted for CreateProcess() when the JDK allows ambiguous commands,
           // see `com.jetbrains.app.os.win.Win32ArgumentHelper`
           encodeRemoteCommand(command.joinToString(" "))
  }

  override fun buildPortForwardingCommand(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    identityKeys: List<String>,
    localAddress: InetAddress,
    localPort: Int,
    remoteAddress: InetAddress,
    remotePort: Int,
  ): Array<String> {
    return buildBaseArgs(sshExecutable) +
           arrayOf("-L", "${localAddress.hostAddress}:$localPort:${remoteAddress.hostAddress}:$remotePort", "-N") +
           buildSshArgs(true, connectionInfo.connectionTimeoutMillis) +
           buildConnectionArgs(connectionInfo, identityKeys)
  }

  fun buildConfigDumpCommand(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    identityKeys: List<String>,
  ): Array<String> {
    return buildBaseArgs(sshExecutable) +
           arrayOf("-G") +
           buildConnectionArgs(connectionInfo, identityKeys)
  }

  override fun buildEnvironment(
    connectionInfo: ConnectionInfo,
    additionalEnv: Map<String, String>,
  ): Map<String, String> {
    val env = mutableMapOf<String, String>()

    // The three askpass variables are added only when an askpass path exists.
    connectionInfo.askpassExecutablePath?.let { askpassExecutable ->
      env["SSH_ASKPASS"] = askpassExecutable
      env["SSH_ASKPASS_REQUIRE"] = "force"
      env["DISPLAY"] = "1"
    }

    // These are put after the askpass entries, so connection variables and then caller variables
    // override them on clashing keys.
    env.putAll(connectionInfo.environment)
    env.putAll(additionalEnv)

    return env
  }

  private fun buildBaseArgs(sshExecutable: String): Array<String> {
    return arrayOf(sshExecutable)
  }

  private fun buildDynamicForwardingArgs(port: Int?): Array<String> {
    return when (port) {
      null -> emptyArray()
      else -> arrayOf("-D", "127.0.0.1:$port")
    }
  }

  private fun buildSshArgs(allocatePty: Boolean, connectionTimeoutMillis: Long?): Array<String> {
    val baseArgs = arrayOf(
      if (allocatePty) "-tt" else "-T",
      "-vv",
      "-o", "EscapeChar=none",
      "-o", "ServerAliveInterval=15",
      "-o", "ServerAliveCountMax=3",
      "-C",
    )

    // Milliseconds are truncated to whole seconds and non-positive results are dropped: 1500 gives
    // ConnectTimeout=1, while 999, 0 or null add no option.
    val connectionTimeoutSeconds = connectionTimeoutMillis?.div(1000)?.takeIf { it > 0L }
    val timeoutArgs = connectionTimeoutSeconds?.let {
      arrayOf("-o", "ConnectTimeout=$it")
    } ?: emptyArray()

    return baseArgs + timeoutArgs
  }

  private fun buildConnectionArgs(connectionInfo: ConnectionInfo, identityKeys: List<String>): Array<String> {
    return buildPortArgs(connectionInfo) +
           buildConfigArgs(connectionInfo) +
           buildIdentityArgs(identityKeys) +
           buildTarget(connectionInfo)
  }

  private fun buildPortArgs(connectionInfo: ConnectionInfo): Array<String> {
    return when (val port = connectionInfo.port) {
      null -> emptyArray()
      else -> arrayOf("-p", port.toString())
    }
  }

  /**
   * An explicit config path wins. Without one, "-F none" disables config files unless the system
   * configuration is wanted, in which case ssh's default lookup applies.
   */
  private fun buildConfigArgs(connectionInfo: ConnectionInfo): Array<String> {
    return when (val configPath = connectionInfo.sshConfigPath) {
      null -> when {
        !connectionInfo.shouldUseSystemConfiguration -> arrayOf("-F", "none")
        else -> emptyArray()
      }

      else -> arrayOf("-F", configPath)
    }
  }

  /**
   * Each key gets its own -i flag, so [a, b] becomes -i a -i b, and an empty list adds nothing.
   */
  private fun buildIdentityArgs(identityKeys: List<String>): Array<String> {
    return identityKeys
      .flatMap { listOf("-i", it) }
      .toTypedArray()
  }

  private fun buildTarget(connectionInfo: ConnectionInfo): Array<String> {
    val target = connectionInfo.userName?.let { "$it@${connectionInfo.host}" } ?: connectionInfo.host
    return arrayOf(target)
  }
}
