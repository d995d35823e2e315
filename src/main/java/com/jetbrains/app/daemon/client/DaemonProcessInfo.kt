/*
 * Describes a running daemon; pid and token are private but still take part in equals and
 * toString.
 */
package com.jetbrains.app.daemon.client

data class DaemonProcessInfo(
    private val pid: Long,
    private val processToken: String?,
    val version: String,
    val socketPath: String
)
