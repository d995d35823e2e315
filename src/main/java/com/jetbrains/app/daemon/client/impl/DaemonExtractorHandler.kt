/*
 * Extracts the daemon bundle into a fresh, randomly named directory under extractRoot and caches
 * it for this process. Each directory records its owner's pid in .pid before extraction and gets
 * an .extracted marker only after extraction succeeds. The cache is reused while that marker
 * exists. Cleanup deletes directories owned by this process or by processes no longer running, so
 * concurrently running clients keep theirs.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.shared.deleteRecursivelySafe
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.uuid.Uuid

internal class DaemonExtractorHandler(private val daemonLogger: Logger, private val extractRoot: Path, private val extractor: DaemonExtractor) {
    private val pid = ProcessHandle.current().pid()

    private var lastExtractTarget: Path? = null

    suspend fun extractAndCache(): Path {
        // The marker is checked again on every call, so a directory removed since the last call
        // triggers a fresh extraction.
        val lastExtractTarget = lastExtractTarget?.takeIf { it.resolve(".extracted").exists() }
        if (lastExtractTarget != null) {
            return lastExtractTarget
        }

        cleanupExtractDirectoriesSafe()

        val extractTarget = extractRoot.resolve("jetbrainsd-${Uuid.random()}").also { it.createDirectories() }
        // Because the pid is written first, a partly extracted directory already has an owner, and
        // other processes' cleanup keeps it while this process lives.
        extractTarget.resolve(".pid").writeText(pid.toString())
        daemonLogger.debug { "Extracting daemon to $extractTarget" }
        extractor.extractTo(extractTarget)
        extractTarget.resolve(".extracted").createFile()
        this.lastExtractTarget = extractTarget

        daemonLogger.info("Daemon bundle extracted to $extractTarget and marked as valid; will be cached")

        return extractTarget
    }

    fun cleanupCache() {
        // This process's own directories are deleted too, including the cached one, which is why
        // the cached path is cleared.
        cleanupExtractDirectoriesSafe()
        daemonLogger.info("Daemon cache cleaned up")
        lastExtractTarget = null
    }

    private fun cleanupExtractDirectoriesSafe() {
        if (!extractRoot.exists()) return
        extractRoot.listDirectoryEntries().filter { it.isDirectory() }.forEach { extractTarget ->
            try {
                val pid = try {
                    extractTarget.resolve(".pid").readText().toLong()
                } catch (e: Exception) {
                    // Directories without a readable numeric .pid are skipped and never deleted.
                    return@forEach
                }
                // Directories of other processes are kept while those processes are alive
                if (pid != this.pid && ProcessHandle.of(pid).isPresent) {
                    return@forEach
                }
                extractTarget.deleteRecursivelySafe(daemonLogger)
            } catch (e: Exception) {
            }
        }
    }
}
