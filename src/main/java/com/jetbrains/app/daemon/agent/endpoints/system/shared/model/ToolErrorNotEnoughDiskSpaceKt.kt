@file:JvmName("ToolErrorNotEnoughDiskSpaceKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

/**
 * Runs the block on a fresh Builder, then builds; the block must set both byte counts.
 */
fun ToolErrorNotEnoughDiskSpace(block: ToolErrorNotEnoughDiskSpace.Builder.() -> Unit):
    ToolErrorNotEnoughDiskSpace {
  return ToolErrorNotEnoughDiskSpace.Builder().apply(block).build()
}
