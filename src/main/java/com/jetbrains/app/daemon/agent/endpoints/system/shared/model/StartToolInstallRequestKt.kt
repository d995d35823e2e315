@file:JvmName("StartToolInstallRequestKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

/**
 * Request to start tool installation.
 */
public fun StartToolInstallRequest(block: StartToolInstallRequest.Builder.() -> Unit): StartToolInstallRequest =
    StartToolInstallRequest.Builder().apply(block).build()
