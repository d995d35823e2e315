/*
 * Offers a DSL entry point that runs the given block on a fresh builder and then builds the
 * request.
 */
@file:JvmName("StartToolUpdateRequestKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

/**
 * Creates an instance of [StartToolUpdateRequest] by configuring a [StartToolUpdateRequest.Builder]
 */
fun StartToolUpdateRequest(block: StartToolUpdateRequest.Builder.() -> Unit): StartToolUpdateRequest {
    return StartToolUpdateRequest.Builder().apply(block).build()
}
