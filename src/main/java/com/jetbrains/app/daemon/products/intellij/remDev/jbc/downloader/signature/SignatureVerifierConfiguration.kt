/*
 * Holds the key-ring download URL and the directory for its temporary file.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature

import java.net.URI
import java.nio.file.Path

internal data class SignatureVerifierConfiguration(
    val downloadPgpPublicKeyUrl: URI,
    val tempDirectory: Path,
)
