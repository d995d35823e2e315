@file:JvmName("StartToolOperationErrorKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

/** Creates an error response describing a failed tool operation. */
public fun StartToolOperationError(block: StartToolOperationError.Builder.() -> Unit):
		StartToolOperationError = StartToolOperationError.Builder().apply(block).build()
