/*
 * Runs the block on a fresh Builder and builds; this Builder has no settable fields.
 */
@file:JvmName("ToolErrorNoInstallationDirectoryKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun ToolErrorNoInstallationDirectory(block: ToolErrorNoInstallationDirectory.Builder.() -> Unit):
    ToolErrorNoInstallationDirectory {
  return ToolErrorNoInstallationDirectory.Builder().apply(block).build()
}
