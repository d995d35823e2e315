package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun ToolInfo(block: ToolInfo.Builder.() -> Unit): ToolInfo = ToolInfo.Builder().apply(block).build()
