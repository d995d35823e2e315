/*
 * Builds an Image by running a configuration block on a new builder.
 */
@file:JvmName("ImageKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun Image(block: Image.Builder.() -> Unit): Image = Image.Builder().apply(block).build()
