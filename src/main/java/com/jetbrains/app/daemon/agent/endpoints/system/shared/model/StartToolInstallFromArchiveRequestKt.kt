@file:JvmName("StartToolInstallFromArchiveRequestKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

/**
 * Request to start tool installation from a local archive file.
 */
public fun StartToolInstallFromArchiveRequest(block: StartToolInstallFromArchiveRequest.Builder.() ->
    Unit): StartToolInstallFromArchiveRequest =
    StartToolInstallFromArchiveRequest.Builder().apply(block).build()
