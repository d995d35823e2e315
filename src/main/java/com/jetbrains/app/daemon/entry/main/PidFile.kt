package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os

import java.io.FileNotFoundException
import java.nio.file.NoSuchFileException
import java.nio.file.Path

import kotlin.io.path.readLines
import kotlin.io.path.writeLines
import kotlin.jvm.optionals.getOrNull

import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger.tag("pid-file")

/**
 * Path to the "pid" file within the daemon data directory.
 *
 * Under normal conditions, it should contain the daemon PID.
 */
internal val pidFilePath: Path get() = DaemonPaths.dataDirectory.resolve("pid")

/**
 * @return `null` if the path does not exist, is empty or its first line is not a valid PID.
 */
internal fun Path.readPidFile(): Long? {
    return try {
        val pidFileLines = readLines()
        when {
            pidFileLines.isEmpty() -> {
                LOG.warn("PID file ${toAbsolutePath()} is empty")
                null
            }
            else -> {
                val pid = pidFileLines[0].toLongOrNull()
                if (pid == null) {
                    LOG.warn("PID file ${toAbsolutePath()} line 0 '$pid' could not be parsed as a valid PID: ${pidFileLines[0]}")
                }
                pid
            }
        }
    }
    catch (_: FileNotFoundException) {
        null
    }
    catch (_: NoSuchFileException) {
        null
    }
    catch (_: kotlin.io.NoSuchFileException) {
        null
    }
}

/**
 * Retrieves the process handle for the daemon process whose PID is stored in the PID file.
 *
 * @return the [ProcessHandle] if a running process with the specified PID exists, or null otherwise.
 */
internal val processByPidFile: ProcessHandle?
    get() = pidFilePath.readPidFile()?.let { daemonProcessHandle(it) }

/**
 * Returns a ProcessHandle for the given PID if it exists and looks like the daemon process given its command name
 * looks like a Java/GraalVM process. Otherwise, returns null.
 */
internal fun daemonProcessHandle(pid: Long): ProcessHandle? {
    val processHandle = ProcessHandle.of(pid).getOrNull() ?: return null
    val commandLine = processHandle.info().commandLine().getOrNull()
    if (commandLine == null) {
        // If the commandLine is not available, we cannot determine if the process is the daemon,
        // so we assume it is the daemon.
        LOG.warn("PID $pid: cannot read command line; assuming it might be our daemon")
        return processHandle
    }
    else {

        /**
         * The process name/command can be one of the following:
         * - `jetbrainsd`/`jetbrainsd.exe` for the GraalVM native image
         * - `java`/`java.exe` for JVM-based daemon images
         */
        val cmd = processHandle.info().command().getOrNull()
        // In test mode, the process is assumed to be ours even if its classpath does not match.
        val allowUnmatchedClasspath = System.getenv("JETBRAINSD_IN_TEST") == "1"
        val isDaemonClasspath = commandLine.contains("com.jetbrains.app.daemon.") || allowUnmatchedClasspath
        val isJava = cmd?.isExecutableNamed("java")

        val isDaemonBinary = cmd?.isExecutableNamed("jetbrainsd")

        // We cannot just compare `cmd` with `java` or `javaw`, since more than one java can be running at the moment.
        if (isDaemonBinary == true || (isJava == true && isDaemonClasspath)) {
            return processHandle
        }
        else {
            LOG.warn("Process $pid command '$cmd' (full command line '$commandLine') does not look like the daemon")
            return null
        }
    }
}

@VisibleForTesting
internal fun String.isExecutableNamed(name: String, os: Os = Os.current): Boolean {
    return when {
        os.isWindows() -> endsWith(name, ignoreCase = true) || endsWith("$name.exe", ignoreCase = true)
        else -> endsWith(name)
    }
}

internal fun pidFileDiagnosticInfo(): String {
    val pid = pidFilePath.readPidFile()
    val processHandle = pid?.let { ProcessHandle.of(it).getOrNull() }
    val commandLine = processHandle?.info()?.commandLine()?.getOrNull()
    return "pid: $pid, processHandle: ${processHandle != null}, commandLine: $commandLine"
}

/**
 * Tries to write the current PID into this path.
 */
internal fun Path.writePidFile() {
    parent.toFile().mkdirs()
    writeLines(listOf("${ProcessHandle.current().pid()}"))
}
