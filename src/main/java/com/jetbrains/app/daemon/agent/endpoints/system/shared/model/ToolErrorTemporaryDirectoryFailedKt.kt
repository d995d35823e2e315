/*
 * Lets callers build the cause through a DSL block applied to a fresh Builder.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public inline fun ToolErrorTemporaryDirectoryFailed(block: ToolErrorTemporaryDirectoryFailed.Builder.() -> Unit): ToolErrorTemporaryDirectoryFailed = ToolErrorTemporaryDirectoryFailed.Builder().apply(block).build()
