@file:JvmName("LaunchToolRequestKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun LaunchToolRequest(block: LaunchToolRequest.Builder.() -> Unit): LaunchToolRequest =
    LaunchToolRequest.Builder().apply(block).build()
