package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun StopToolError(block: StopToolError.Builder.() -> Unit): com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolError =
    StopToolError.Builder().apply(block).build()
