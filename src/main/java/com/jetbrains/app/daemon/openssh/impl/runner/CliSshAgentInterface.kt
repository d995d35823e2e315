/*
 * Answers whether a key file is already loaded in an ssh agent, and adds keys to it, through the
 * ssh-keygen and ssh-add command-line tools. A key counts as loaded when its ssh-keygen
 * fingerprint, cut to the first two space-separated fields, appears among the equally cut lines of
 * ssh-add -l. ssh-add processes get initialEnvironment first and a per-call environment on top.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("daemon-ssh")

internal class CliSshAgentInterface(
    private val initialEnvironment: Map<String, String>,
    internal val sshListeners: List<SshListener>,
    internal val scope: CoroutineScope,
) : SshAgentInterface {

    // Lazy: the agent is listed on the first isInAgent call that reaches await, and that list is
    // reused by every later call.
    private val fingerprints = scope.async(context = Dispatchers.IO, start = CoroutineStart.LAZY) {
        tryGetFingerprintsInAgent()
    }

    private suspend fun tryGetFingerprint(keyPath: Path): String? {
        return try {
            val command = arrayOf("ssh-keygen", "-l", "-f", keyPath.toString())
            // Runs on IO with a 15-second limit; example output 256 SHA256:xyz comment (ED25519)
            // becomes 256 SHA256:xyz.
            val (stdout, stderr, exitCode) = withContext(
                Dispatchers.IO,
                RunCommandCollectingOutput(command)
            )
            if (exitCode == 0) {
                // Only the key size and hash are compared, the comment is dropped
                stdout.split(" ").take(2).joinToString(" ")
            } else {
                logProcessError(
                    "Couldn't check if the key '$keyPath' is in ssh-agent, will be added again",
                    command,
                    exitCode,
                    stdout,
                    stderr
                )
                null
            }
        } catch (e: Exception) {
            // Also reached on timeout, because the timeout does not cancel this coroutine; the key
            // is then treated as not in the agent.
            currentCoroutineContext().ensureActive()
            null
        }
    }

    private suspend fun tryGetFingerprintsInAgent(): List<String> {
        try {
            val builder = ProcessBuilder("ssh-add", "-l")
            // An empty extra map means only initialEnvironment is added to the inherited
            // environment.
            builder.setEnv(emptyMap())

            val process = builder.start()
            val finished = process.onExit().await()
            // Lines are read after exit; each is trimmed and cut to its first two fields, and
            // blank results are dropped.
            return finished.inputReader(Charsets.UTF_8).lines()
                .map { it.trim().split(" ").take(2).joinToString(" ") }
                .filter { it.isNotBlank() }
                .toList()
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
        }
        // Any failure gives an empty list, which makes every key look absent.
        return listOf()
    }

    override suspend fun isInAgent(keyPath: Path): Boolean {
        val keyFingerprint = tryGetFingerprint(keyPath)
        // A null fingerprint short-circuits, so a failed ssh-keygen never starts the agent
        // listing.
        val isAdded = keyFingerprint != null && fingerprints.await().contains(keyFingerprint)
        if (isAdded) {
            info(LOG, "Key $keyPath is already in ssh-agent")
            return true
        } else {
            info(LOG, "Key $keyPath is not in ssh-agent")
            return false
        }
    }

    override suspend fun addToAgent(
        context: SshAddContext,
        keyPath: Path,
    ): SshAddResult {
        return withContext(Dispatchers.IO, AddKeyWithSshAdd(keyPath, this, context))
    }

    internal fun ProcessBuilder.setEnv(environment: Map<String, String>) {
        this.environment().putAll(initialEnvironment)
        // Applied second, so entries here override same-named initialEnvironment entries.
        this.environment().putAll(environment)
    }

    internal fun logProcessError(
        prefix: String,
        command: Array<String>,
        exitCode: Int,
        stdout: String,
        stderr: String,
    ) {
        warn(
            LOG,
            """
        |$prefix
        |Command ${command.joinToString(" ", "'", "'")} failed with exit code $exitCode
        |Stdout: $stdout
        |Stderr: $stderr
      """.trimMargin()
        )
    }
}
