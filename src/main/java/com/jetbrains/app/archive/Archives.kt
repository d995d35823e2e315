/*
 * Extracts gzip-compressed tar and zip archives into a directory, sending each entry name through
 * resolveEntry, which normalizes it, rejects any path outside the directory and creates its
 * parent, and then applying the recorded Unix permission bits with setMode.
 */
package com.jetbrains.app.archive

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.GZIPInputStream
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Extracts the gzip-compressed tar [archive] into [targetDir], keeping file modes and links.
 */
fun untar(archive: Path, targetDir: Path) {
    TarArchiveInputStream(GZIPInputStream(archive.inputStream().buffered())).use { tar ->
        while (true) {
            val entry = tar.nextEntry ?: break
            val target = targetDir.resolveEntry(entry.name)
            // Files.copy throws if the target already exists, so a duplicate file name stops
            // extraction and leaves earlier entries on disk.
            when {
                entry.isDirectory -> target.createDirectories()
                entry.isSymbolicLink -> Files.createSymbolicLink(target, Path(entry.linkName))
                entry.isLink -> Files.createLink(target, targetDir.resolveEntry(entry.linkName))
                else -> Files.copy(tar, target)
            }
            // Skipped for symbolic links, since setting permissions would follow the link.
            if (!entry.isSymbolicLink) target.setMode(entry.mode)
        }
    }
}

/**
 * Extracts the zip [archive] into [targetDir], keeping the Unix file modes and symbolic links it records.
 */
fun unzip(archive: Path, targetDir: Path) {
    targetDir.createDirectories()
    ZipFile.builder().setPath(archive).get().use { zip ->
        for (entry in zip.entries) {
            val target = targetDir.resolveEntry(entry.name)
            when {
                entry.isDirectory -> target.createDirectories()
                entry.isUnixSymlink -> Files.createSymbolicLink(target, Path(zip.getUnixSymlink(entry)))
                else -> zip.getInputStream(entry).use { Files.copy(it, target) }
            }
            // The entry reports zero when it holds no Unix attributes, and such files keep their
            // default permissions.
            if (!entry.isUnixSymlink && entry.unixMode != 0) target.setMode(entry.unixMode)
        }
    }
}

// Resolves an entry name inside targetDir (creating its parent), refusing names that lead outside it
private fun Path.resolveEntry(name: String): Path {
    val target = resolve(name).normalize()
    require(target.startsWith(normalize())) { "Archive entry $name lies outside $this" }
    target.parent.createDirectories()
    return target
}

private fun Path.setMode(mode: Int) {
    if ("posix" !in fileSystem.supportedFileAttributeViews()) return
    // Only the low nine bits count, in PosixFilePermission order: mode 0644 (0x1A4) sets 0x100,
    // 0x80, 0x20 and 0x4, giving owner read and write, group read and others read.
    val permissions = PosixFilePermission.values().filterIndexed { index, _ -> mode and (0x100 shr index) != 0 }
    Files.setPosixFilePermissions(this, permissions.toSet())
}
