/*
 * Carries the flag that ManifestGenerator passes on to ManifestFileVisitor for each directory
 * walk.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest

data class ManifestGeneratorConfiguration(val modifiedDateInManifestIncluded: Boolean)
