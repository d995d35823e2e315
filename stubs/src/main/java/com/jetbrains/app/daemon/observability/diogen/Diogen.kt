/*
 * Plain stand-in for the error-report service client (Diogen): the service cannot be had, so no
 * report leaves the machine; errors stay in the daemon's log.
 */
package com.jetbrains.app.daemon.observability.diogen

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.network.HttpClientProvider

@Suppress("UNUSED_PARAMETER")
fun sendErrorsToDiogen(httpClientProvider: HttpClientProvider, staticConfig: DaemonConfig) {
}
