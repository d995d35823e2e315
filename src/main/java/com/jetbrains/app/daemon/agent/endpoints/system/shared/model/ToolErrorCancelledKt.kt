/*
 * Creates a ToolErrorCancelled through its Builder; the block has nothing to set, so it may be
 * empty.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun ToolErrorCancelled(block: ToolErrorCancelled.Builder.() -> Unit): ToolErrorCancelled =
  ToolErrorCancelled.Builder().apply(block).build()
