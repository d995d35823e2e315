/*
 * Provides shared fixtures for OpenSSH tests. `TestSshd` creates host and user keys with
 * ssh-keygen, writes sshd and ssh configs into its temp directory, and runs `/usr/sbin/sshd` in
 * the foreground on a free port. `connectionInfo` points the client at that directory's
 * ssh_config. `testSshConnectionService` builds the daemon's real connection service from its
 * concrete parts. `testPromptHandler` and `testOpenSshConfig` give fixed answers and no overrides.
 * Call `start` before `connectionInfo` is used and before `close`.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.runner.DynamicPortAllocatorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetectorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentInterfaceFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilderImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumperImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolverImpl
import com.jetbrains.app.network.PortRange
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Output of the tool goes straight to the test's console. A nonzero exit fails with the command
 * line as the message.
 */
fun runChecked(vararg command: String) =
  check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

/** An sshd of a test's own, as the current user on a high port, with its keys and configs in [dir] (deleted on close). */
class TestSshd(prefix: String) : AutoCloseable {
  val dir: Path = Files.createTempDirectory(prefix)
  /**
   * Picked by binding port 0 and closing the socket at once. sshd is later told to listen on that
   * number.
   */
  val port = ServerSocket(0).use { it.localPort }
  /**
   * Set by `start`. `close` reads it, so it expects `start` to have run.
   */
  private lateinit var sshd: Process

  /** Starts it for the user key `id` (with [passphrase]); ssh knows its host key beforehand if [knownHost]. */
  fun start(passphrase: String = "", knownHost: Boolean = false, sshdOptions: String = "", sshOptions: String = "") {
    // The host key has no passphrase, so sshd can load it unattended.
    runChecked("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/hostkey")
    // The user key is encrypted with `passphrase`. That is what makes ssh ask for it through
    // askpass.
    runChecked("ssh-keygen", "-q", "-t", "ed25519", "-N", passphrase, "-f", "$dir/id")
    // Authorizing the key's own public half lets the same key log in.
    Files.copy(dir.resolve("id.pub"), dir.resolve("authorized_keys"))
    // Written in the `[host]:port` form that ssh looks up for a non-default port, so the host key
    // prompt is skipped.
    if (knownHost) dir.resolve("known_hosts").writeText("[127.0.0.1]:$port ${dir.resolve("hostkey.pub").readText()}")
    // `UsePAM no` and `StrictModes no` let an unprivileged sshd accept keys kept in a temp
    // directory. `sshdOptions` is appended after the last newline, so it should be whole config
    // lines.
    dir.resolve("sshd_config").writeText("""
      |ListenAddress 127.0.0.1
      |HostKey $dir/hostkey
      |AuthorizedKeysFile $dir/authorized_keys
      |PidFile $dir/sshd.pid
      |UsePAM no
      |StrictModes no
      |""".trimMargin() + sshdOptions)
    // Isolates the client from the user's own known hosts and keys: only this directory's
    // known_hosts and `id` are used.
    dir.resolve("ssh_config").writeText("""
      |Host *
      |  UserKnownHostsFile $dir/known_hosts
      |  GlobalKnownHostsFile /dev/null
      |  IdentityFile $dir/id
      |  IdentitiesOnly yes
      |""".trimMargin() + sshOptions)
    // `-D` keeps sshd in the foreground as a child process, and `-e` sends its log to stderr,
    // which is merged into sshd.log.
    sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-p", "$port", "-f", "$dir/sshd_config")
      .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start()
    // Polls for at most about 5 s (50 × 100 ms) until the log says "listening". If it never does,
    // it returns anyway and later connections fail.
    repeat(50) { if (!dir.resolve("sshd.log").readText().contains("listening")) Thread.sleep(100) }
  }

  /**
   * Logs in as the user running the tests. `privateKeyPaths` is null, leaving the key to the
   * IdentityFile of the generated ssh_config.
   */
  fun connectionInfo(host: String = "127.0.0.1", port: Int = this.port) = ConnectionInfo(
    host = host,
    userName = System.getProperty("user.name"),
    port = port,
    privateKeyPaths = null,
    sshConfigPath = "$dir/ssh_config",
    shouldUseSystemSshAgent = false,
    environment = emptyMap(),
  )

  /**
   * sshd is stopped and given up to 5 s to exit before its directory is deleted.
   */
  override fun close() {
    sshd.destroy()
    sshd.waitFor(5, TimeUnit.SECONDS)
    dir.toFile().deleteRecursively()
  }
}

/** The daemon's OpenSSH connection service, caching in [dir]. */
fun testSshConnectionService(
  scope: CoroutineScope,
  dir: Path,
  authenticationManager: SshAuthenticationManager = SshAuthenticationManager(scope),
  askpassServiceInfo: AskpassServiceInfo = AskpassServiceInfo(null, emptyMap()),
  sshOutputDump: SshOutputDumpImpl? = null,
): SshConnectionService {
  // One command builder and one validator are shared by the runner factory, the key resolver, the
  // paths provider and the service.
  val commandBuilder = SshCommandBuilderImpl()
  val validator = SshExecutableValidatorImpl()
  return OpenSshConnectionServiceImpl(
    authenticationManager = authenticationManager,
    openSshFactory = OpenSshRunnerFactoryImpl(commandBuilder, DynamicPortAllocatorImpl(), validator, scope),
    askpassServiceInfo = askpassServiceInfo,
    sshCacheDir = dir.resolve("cache"),
    sshOutputDump = sshOutputDump,
    commonOpenSshPathsProvider = CommonOpenSshPathsProviderImpl(validator),
    sshExecutableValidator = validator,
    sshConfigDumper = SshConfigDumperImpl(),
    sshKeyResolver = SshKeyResolverImpl(SshAgentInterfaceFactoryImpl(), commandBuilder, scope),
    sshAgentConflictDetector = SshAgentConflictDetectorImpl(),
    scope = scope,
  )
}

/** Answers passphrase and fingerprint prompts with [passphrase] and [fingerprint] (handing them to [seen]), cancels the rest. */
fun testPromptHandler(
  passphrase: SshPromptAnswer.Auth = SshPromptAnswer.Auth.Cancel,
  fingerprint: SshPromptAnswer.Fingerprint = SshPromptAnswer.Fingerprint.NO,
  seen: (SshPrompt) -> Unit = {},
) = object : SshPromptHandler {
  override suspend fun handle(sessionId: String, prompt: SshPrompt.Password) = SshPromptAnswer.Auth.Cancel
  override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase) = passphrase.also { seen(prompt) }
  override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint) = fingerprint.also { seen(prompt) }
  override suspend fun handle(sessionId: String, prompt: SshPrompt.Generic) = SshPromptAnswer.Auth.Cancel
  override suspend fun shouldAddKeyToSshAgent(keyPath: String) = false
  override suspend fun notifyAddKeyToAgentFailed(keyPath: String, message: String) {}
  override suspend fun reportError(sessionId: String, message: String) {}
}

/**
 * Both overrides are null, so the service uses its default ssh executable and port range.
 */
val testOpenSshConfig = object : OpenSshConfig {
  override val sshExecutableOverride: StateFlow<String?> = MutableStateFlow(null)
  override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> = MutableStateFlow(null)
}
