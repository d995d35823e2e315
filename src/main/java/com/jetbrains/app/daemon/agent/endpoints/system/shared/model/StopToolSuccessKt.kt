package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun StopToolSuccess(block: StopToolSuccess.Builder.() -> Unit): StopToolSuccess =
        StopToolSuccess.Builder().apply(block).build()
