/*
 * DSL factory; the block must set channelId, or build throws.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public inline fun ToolErrorToolNotFound(block: ToolErrorToolNotFound.Builder.() -> Unit): ToolErrorToolNotFound = ToolErrorToolNotFound.Builder().apply(block).build()
