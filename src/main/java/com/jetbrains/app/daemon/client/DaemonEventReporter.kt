/*
 * Receives optional callbacks about the client's connection lifecycle: startup, each connection
 * attempt, and each connect or disconnect. Every method has an empty default body, so implementers
 * override only the events they need.
 */
package com.jetbrains.app.daemon.client

import kotlin.time.Duration
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
interface DaemonEventReporter {
    fun onDaemonClientStarted(requiredVersion: String) {}
    fun reportConnectionAttempt(
        iteration: Int,
        iterationId: Uuid,
        attempt: Int,
        source: LaunchSource,
        subAttempt: Int,
        beforeAttemptDuration: Duration,
        attemptDuration: Duration,
        elapsedSinceIterationStart: Duration,
        result: DaemonConnectionResult,
    ) {
    }

    fun reportConnected(
        iteration: Int,
        iterationId: Uuid,
        downtime: Duration,
        attempts: Int,
        connectedTo: DaemonProcessInfo,
    ) {
    }

    fun reportDisconnected(
        iteration: Int,
        iterationId: Uuid,
        uptime: Duration,
        disconnectedFrom: DaemonProcessInfo
    ) {
    }

    /**
     * Identifies which daemon copy an attempt launched: the currently installed one or the bundled
     * one.
     */
    enum class LaunchSource {
        CURRENT_INSTALLED,
        BUNDLED,
    }
}
