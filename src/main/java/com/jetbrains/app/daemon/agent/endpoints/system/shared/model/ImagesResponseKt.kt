/*
 * Builds an ImagesResponse by letting callers assign images inside a lambda.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun ImagesResponse(block: ImagesResponse.Builder.() -> Unit): ImagesResponse = ImagesResponse.Builder().apply(block).build()
