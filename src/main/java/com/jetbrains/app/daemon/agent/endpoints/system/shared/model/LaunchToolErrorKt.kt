package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun LaunchToolError(block: LaunchToolError.Builder.() -> Unit): LaunchToolError {
    return LaunchToolError.Builder().apply(block).build()
}
