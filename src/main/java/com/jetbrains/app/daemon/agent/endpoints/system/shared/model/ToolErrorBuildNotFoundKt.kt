/*
 * Runs the block on a fresh Builder, then builds; the block must set toolId and buildNumber.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun ToolErrorBuildNotFound(block: ToolErrorBuildNotFound.Builder.() -> Unit): ToolErrorBuildNotFound =
  ToolErrorBuildNotFound.Builder().apply(block).build()
