/*
 * Used as a walker over an extracted installation to produce manifest text. Each directory, file
 * and symbolic link except the root and the manifest itself becomes one line: relative path, kind,
 * size and, if enabled, modification millis. Lines are sorted before joining, so the text does not
 * depend on the walk order.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Collects one manifest line per entry under [root] (relative path, kind, size and, if asked, the modification time),
 * leaving out the manifest file itself.
 */
internal class ManifestFileVisitor(
    private val root: Path,
    private val modifiedDateIncluded: Boolean,
) : SimpleFileVisitor<Path>() {
    private val lines = mutableListOf<String>()

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root is skipped because its relative path would be empty.
        if (dir != root) add(dir, "d", attrs)
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (file != root.resolve(ManifestGenerator.MANIFEST_FILE_NAME)) {
            // A link's kind includes its target, as in "bin/run l ../lib/run 12"; a plain file
            // gives "lib/a.jar f 1024".
            add(file, if (attrs.isSymbolicLink) "l ${Files.readSymbolicLink(file)}" else "f", attrs)
        }
        return FileVisitResult.CONTINUE
    }

    private fun add(path: Path, kind: String, attrs: BasicFileAttributes) {
        // With times enabled, a line gets one more field, as in "lib/a.jar f 1024 123456".
        val modified = if (modifiedDateIncluded) " ${attrs.lastModifiedTime().toMillis()}" else ""
        // Invariant separators give "/" on every OS, so manifests compare equally across
        // platforms.
        lines += "${root.relativize(path).invariantSeparatorsPathString} $kind ${attrs.size()}$modified"
    }

    fun manifestContent(): String = lines.sorted().joinToString("\n")
}
