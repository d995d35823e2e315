/*
 * Pairs a distribution URI with its sha256 string, compared by value as a data class.
 */
package com.jetbrains.app.daemon.agent.deploy

import java.net.URI

data class DaemonDistributionInfo(
    val uri: URI,
    val sha256: String,
)
