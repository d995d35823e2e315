/*
 * Extracts the daemon bundle into a freshly named directory under extractRoot and returns that
 * directory again on later calls. A directory is reused only while its .extracted marker exists.
 * Its .pid file lets a later cleanup decide whether the directory may be deleted.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.shared.deleteRecursivelySafe
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.uuid.Uuid

internal class DaemonExtractorHandler(
    private val daemonLogger: Logger,
    private val extractRoot: Path,
    private val extractor: DaemonExtractor,
) {

    private val pid = ProcessHandle.current().pid()
    /**
     * This is set only after the marker file exists, so a failed extraction never becomes the
     * cached result.
     */
    private var lastExtractTarget: Path? = null

    suspend fun extractAndCache(): Path {
        lastExtractTarget?.let { if (Files.exists(it.resolve(".extracted"))) return it }

        cleanupExtractDirectoriesSafe()
        val extractTarget = extractRoot.resolve("jetbrainsd-${Uuid.random()}")
        Files.createDirectories(extractTarget)

        // For cleanup
        val pidPath = extractTarget.resolve(".pid")
        // The owner is written before extracting, so a directory left by an interrupted extraction
        // can still be deleted later.
        pidPath.writeText(pid.toString())

        daemonLogger.debug { "Extracting daemon to $extractTarget" }
        extractor.extractTo(extractTarget)
        extractTarget.resolve(".extracted").let { Files.createFile(it) }.also {
            lastExtractTarget = extractTarget
        }
        daemonLogger.info("Daemon bundle extracted to $extractTarget and marked as valid; will be cached")
        return extractTarget
    }

    fun cleanupCache() {
        cleanupExtractDirectoriesSafe()
        daemonLogger.info("Daemon cache cleaned up")
        lastExtractTarget = null
    }

    // Deletes extract directories owned by this process or by a process that is no longer alive.
    private fun cleanupExtractDirectoriesSafe() {
        if (!Files.exists(extractRoot)) return

        extractRoot.listDirectoryEntries()
            .filter { Files.isDirectory(it) }
            .forEach { extractTarget ->
                try {
                    val ownerPid = try {
                        extractTarget.resolve(".pid").readText().toLong()
                    } catch (e: Exception) {
                        // A directory with no readable numeric .pid is left in place.
                        return@forEach
                    }
                    // With this pid at 100, a directory owned by 100 is deleted, one owned by a
                    // running 200 is kept, and one owned by an exited 200 is deleted.
                    if (ownerPid != pid && ProcessHandle.of(ownerPid).isPresent) return@forEach
                    extractTarget.deleteRecursivelySafe(daemonLogger)
                } catch (_: Exception) {
                    // Ignore
                }
            }
    }
}
