/*
 * Checks whether a directory still matches the manifest saved inside it, by regenerating a
 * manifest for the directory with the given ManifestGenerator and comparing the two texts. Missing
 * files, read errors and generator errors are logged and return false instead of throwing. On a
 * mismatch, debug logging lists the lines found on only one side.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils

import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.LOG
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGenerator
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.readText

fun Path.isUpToDate(manifestGenerator: ManifestGenerator): Boolean {
  val root = this
  val manifestFile = root.resolve(ManifestGenerator.MANIFEST_FILE_NAME)
  if (Files.notExists(manifestFile)) {
    LOG.info("isUpToDate false for '$root': manifest file $manifestFile does not exist")
    return false
  }

  // The return inside getOrElse exits isUpToDate itself, so a read failure never reaches the
  // comparison.
  val savedManifest = kotlin.runCatching { manifestFile.readText() }.getOrElse {
    LOG.warn("Cannot read manifest file $manifestFile for '$root': ${it.message}")
    return false
  }

  val actualManifest = kotlin.runCatching { manifestGenerator.generateManifest(root) }.getOrElse {
    LOG.warn("Cannot generate manifest for '$root': ${it.message}")
    return false
  }

  // Equality is exact text, so reordered lines or a changed trailing newline also count as stale.
  return if (savedManifest == actualManifest) {
    LOG.info("isUpToDate true for '$root': manifest file $manifestFile contains actual information")
    true
  }
  else {
    LOG.info("isUpToDate false for '$root': manifest file $manifestFile differs from on disk content")
    LOG.debug("on disk content:\n$actualManifest\nsaved manifest in $manifestFile content:\n$savedManifest")
    // The sets ignore order and duplicates: saved "a\nb" against actual "b\na\nc" reports {c} only
    // on disk and nothing only in the manifest.
    val actualManifestSet = actualManifest.lines().toHashSet()
    val savedManifestSet = savedManifest.lines().toHashSet()
    val intersection = actualManifestSet intersect savedManifestSet
    val elementsOnlyExistedInOnDiskScenario = actualManifestSet - intersection
    val elementsOnlyExistedInManifestFile = savedManifestSet - intersection
    LOG.debug("${elementsOnlyExistedInOnDiskScenario.size} elements are present only on disk and not found in the manifest: ${elementsOnlyExistedInOnDiskScenario.joinToString { "'$it'" }}")
    LOG.debug("${elementsOnlyExistedInManifestFile.size} elements are present only in the manifest and not found on disk: ${elementsOnlyExistedInManifestFile.joinToString { "'$it'" }}")
    false
  }
}
