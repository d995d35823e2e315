/*
 * A plain value recording the filesystem path of a frontend installation.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc

import java.nio.file.Path

data class FrontendInstallation(
  val installationPath: Path,
)
