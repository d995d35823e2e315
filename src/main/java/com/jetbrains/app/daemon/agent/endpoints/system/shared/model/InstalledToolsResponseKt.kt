package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun InstalledToolsResponse(block: InstalledToolsResponse.Builder.() -> Unit): InstalledToolsResponse {
    return InstalledToolsResponse.Builder().apply(block).build()
}
