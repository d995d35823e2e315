/*
 * Builds an ImagesRequest by applying a configuration block to a fresh builder.
 */
@file:JvmName("ImagesRequestKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun ImagesRequest(block: ImagesRequest.Builder.() -> Unit): ImagesRequest =
    ImagesRequest.Builder().apply(block).build()
