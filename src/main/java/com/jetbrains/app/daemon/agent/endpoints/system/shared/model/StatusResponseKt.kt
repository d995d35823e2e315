package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun StatusResponse(block: StatusResponse.Builder.() -> Unit): StatusResponse =
    StatusResponse.Builder().apply(block).build()
