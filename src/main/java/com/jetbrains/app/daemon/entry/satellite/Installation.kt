/*
 * Replaces the daemon's current bundle with the running bundle. handleInstallation holds the
 * installation lock while shouldInstall decides. On Install, it records installation process info,
 * waits, shuts down the main process and takes the instance lock, killing whatever holds it. Under
 * that lock, the bundle is copied into a fresh directory under tempBundlesDirectory, the old
 * current bundle is moved to a backup, and the copy is moved into place. The temp directory is
 * cleared before and after the attempt, and the process info is deleted on every exit path.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.entry.main.installationDelay
import com.jetbrains.app.daemon.entry.main.pidFileDiagnosticInfo
import com.jetbrains.app.daemon.entry.main.processByPidFile
import com.jetbrains.app.daemon.entry.main.runtime.deleteInstallationProcessInfo
import com.jetbrains.app.daemon.entry.main.runtime.findDaemonProcessSafe
import com.jetbrains.app.daemon.entry.main.runtime.writeInstallationProcessInfo
import com.jetbrains.app.daemon.info.thisBundleDirectory
import com.jetbrains.app.daemon.lock.DaemonLock
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.deleteRecursivelySafe
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.tag("install")

/**
 * Computed once; compares resolved real paths, so links to the same executable count as equal.
 * Only resolving the current executable is guarded, so a failure resolving this bundle's own
 * executable propagates from the lazy initializer.
 */
val isCurrentlyInstalled: Boolean by lazy {
    val thisExecutable = thisBundleDirectory.resolve(DaemonPaths.relativeExecutablePath).toRealPath()
    val currentExecutable = try {
        DaemonPaths.currentDaemonExecutable.toRealPath()
    } catch (e: Throwable) {
        return@lazy false
    }
    thisExecutable == currentExecutable
}

val tempBundlesDirectory: Path by lazy {
    DaemonPaths.bundlesDirectory.resolve("tmp")
}

/**
 * Installs this bundle as the current daemon bundle, unless the launcher decides to skip it.
 */
suspend fun handleInstallation() {
    // Throws IllegalStateException instead of installing a bundle over itself.
    check(!isCurrentlyInstalled) {
        "Preventing attempt to install already installed daemon"
    }

    // The lock covers both the decision and the install, and use releases it even when either
    // throws.
    lockInstallation().use {
        when (val decision = shouldInstall()) {
            is InstallationDecision.Install -> {
                LOG.info("Installing: ${decision.reason}")
                installThisBundle()
            }
            is InstallationDecision.Skip -> {
                LOG.info("Skipping installation: ${decision.reason}")
            }
        }
    }
}

private suspend fun installThisBundle() {
    // Written before the delay and removed by the outer finally, so the info exists for the whole
    // install, including when shutdown or copying throws.
    writeInstallationProcessInfo()

    try {
        delay(installationDelay)

        shutdownMainProcess()

        lockDaemon().use {
            // Removes leftovers from an earlier interrupted run before a new temp name is picked.
            tempBundlesDirectory.deleteRecursivelySafe(LOG)

            try {
                attemptInstall()
            } finally {
                tempBundlesDirectory.deleteRecursivelySafe(LOG)
            }
        }
    } finally {
        deleteInstallationProcessInfo()
    }
}

/**
 * Never returns without a lock: when tryLockInstallation gives null, the process exits with
 * SECONDARY_INSTALLATION.
 */
private fun lockInstallation(): AutoCloseable {
    LOG.debug("Acquiring installation lock...")

    val installationLock = DaemonLock.tryLockInstallation()

    if (installationLock == null) {
        LOG.info("Another installation is already running, retry later")
        exitProcess(DaemonExitCode.Launcher.SECONDARY_INSTALLATION)
    }

    LOG.info("Acquired installation lock")

    return installationLock
}

/**
 * Takes the instance lock, killing the process that holds it if needed.
 * Exits the process if the lock still can't be taken.
 */
private suspend fun lockDaemon(retries: Int = 10): AutoCloseable {
    // Makes retries + 1 attempts, numbered from 0; with the default 10 there are 11 tries, logged
    // 0/10 to 10/10. A failed try waits 1 s unless its kill succeeded, in which case the next try
    // starts at once.
    repeat(retries + 1) { attempt ->
        LOG.debug("Acquiring instance lock (attempt $attempt/$retries)...")

        val lock = DaemonLock.tryLock()

        if (lock != null) {
            LOG.info("Acquired instance lock (attempt $attempt/$retries)")
            return lock
        }

        LOG.debug("The lock is held by another process")

        // Prefers the process found by findDaemonProcessSafe and falls back to the one named by
        // the PID file.
        val process = findDaemonProcessSafe()?.handle ?: processByPidFile

        if (process == null) {
            LOG.warn("Can't find the process holding lock (${pidFileDiagnosticInfo()})")
            delay(1.seconds)
            return@repeat
        }

        val exited = kill(process)

        if (!exited) {
            delay(1.seconds)
        }
    }

    LOG.error("Failed to install $thisBundleDirectory to ${DaemonPaths.bundlesDirectory} after $retries retries (unable to take lock)")

    exitProcess(DaemonExitCode.Launcher.SECONDARY_INSTANCE_INSTALLATION_FAILURE)
}

/**
 * Asks the process to exit, then waits up to 1 s. If it is still running, kills it forcibly and
 * waits another 1 s. Returns true as soon as it exits, so the worst case is about 2 s followed by
 * false.
 */
suspend fun kill(existingProcess: ProcessHandle): Boolean {
    LOG.debug("Killing the main process ${existingProcess.pid()}...")

    existingProcess.destroy()

    // withTimeoutOrNull gives null only when the 1 s runs out, so a non-null result means the
    // process has exited.
    val exited = withTimeoutOrNull(1.seconds) {
        existingProcess.onExit().await()
    } != null

    if (exited) {
        LOG.info("Killed the main process ${existingProcess.pid()}")
        return true
    }

    LOG.debug("Forcibly killing the main process ${existingProcess.pid()}...")

    existingProcess.destroyForcibly()

    val forciblyExited = withTimeoutOrNull(1.seconds) {
        existingProcess.onExit().await()
    } != null

    if (forciblyExited) {
        LOG.info("Forcibly killed the main process ${existingProcess.pid()}")
        return true
    }

    LOG.warn("Process ${existingProcess.pid()} is still alive 1s after forcibly killing it")
    return false
}

@OptIn(ExperimentalPathApi::class)
private suspend fun attemptInstall() {
    LOG.info("Installing $thisBundleDirectory to ${DaemonPaths.currentBundleDirectory}...")

    // Uses a random UUID name, so concurrent or leftover temp directories cannot clash.
    val bundleDirectory = findAvailablePath(tempBundlesDirectory)

    bundleDirectory.createDirectories()

    LOG.debug("Created an empty directory $bundleDirectory")
    LOG.debug("Copying $thisBundleDirectory -> $bundleDirectory...")

    // The bundle lands one level down, under bundleDirectoryName, so the later move installs the
    // UUID directory that contains it. Links are copied as links, and an existing target fails the
    // copy instead of being overwritten.
    thisBundleDirectory.copyToRecursively(
        bundleDirectory.resolve(DaemonPaths.bundleDirectoryName),
        followLinks = false,
        overwrite = false,
    )

    LOG.info("Copied $thisBundleDirectory -> $bundleDirectory")

    val backup = DaemonPaths.bundlesDirectory.resolve("current.backup")

    if (DaemonPaths.currentBundleDirectory.exists()) {
        LOG.debug("Backing up ${DaemonPaths.currentBundleDirectory}...")

        // Clears the old backup first, because the atomic move below needs a free target path.
        if (backup.exists()) {
            LOG.debug("Deleting previous backup at $backup...")
            backup.deleteRecursively()
            LOG.info("Deleted previous backup at $backup")
        }

        // On Windows, the just-stopped process may still hold files, which can briefly deny the
        // move.
        retryOnAccessDeniedIfOnWindows("move ${DaemonPaths.currentBundleDirectory} to $backup") {
            Files.move(DaemonPaths.currentBundleDirectory, backup, StandardCopyOption.ATOMIC_MOVE)
        }

        LOG.info("Backed up ${DaemonPaths.currentBundleDirectory} to $backup")
    }

    LOG.debug("Renaming $bundleDirectory -> ${DaemonPaths.currentBundleDirectory}")

    try {
        // If this move fails, the backup is moved back when nothing sits at the current path, and
        // the original error is rethrown.
        Files.move(bundleDirectory, DaemonPaths.currentBundleDirectory, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: IOException) {
        // The bundle that was current goes back, so one stays installed
        if (backup.exists() && DaemonPaths.currentBundleDirectory.notExists()) {
            Files.move(backup, DaemonPaths.currentBundleDirectory, StandardCopyOption.ATOMIC_MOVE)
        }
        throw e
    }

    LOG.info("Successfully installed $thisBundleDirectory to ${DaemonPaths.currentBundleDirectory}")
}

@OptIn(ExperimentalUuidApi::class)
private fun findAvailablePath(dir: Path): Path {
    // Tries up to 10 random names and returns the first that does not exist yet.
    repeat(10) {
        val result = dir.resolve(Uuid.random().toString())
        if (result.notExists()) {
            return result
        }
    }

    throw IOException("Could not find a new name in 10 attempts under $dir")
}

/**
 * On Windows, retries [block] with a growing delay while it fails with [AccessDeniedException].
 */
private suspend fun <T> retryOnAccessDeniedIfOnWindows(description: String, block: () -> T): T {
    // Off Windows, the block runs exactly once and any exception propagates.
    if (!Os.isWindows) {
        return block()
    }

    val maxAttempts = 5
    var lastException: AccessDeniedException? = null

    // Waits 200, 400, 600 and 800 ms between the five attempts, with no wait after the last. Other
    // exception types escape at once, and after five denials the last AccessDeniedException is
    // rethrown.
    for (attempt in 1..maxAttempts) {
        try {
            return block()
        } catch (e: AccessDeniedException) {
            lastException = e
            if (attempt < maxAttempts) {
                LOG.debug("$description: attempt $attempt/$maxAttempts failed with AccessDeniedException", e)
                delay(200.milliseconds * attempt)
            }
        }
    }

    throw lastException!!
}
