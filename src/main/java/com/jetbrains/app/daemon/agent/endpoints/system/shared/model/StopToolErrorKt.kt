package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun StopToolError(block: StopToolError.Builder.() -> Unit): StopToolError =
    StopToolError.Builder().apply(block).build()
