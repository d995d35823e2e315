/*
 * Turns one deploy output line that carries the "~RESULT: " marker into DaemonConnectionDetails,
 * trying the current JSON form before the legacy one and returning null when neither decodes.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil as SshDeployUtil
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import kotlinx.serialization.json.Json

object SharedDeployUtil {
    fun decodeDeployResult(line: String): DaemonConnectionDetails? {
        // A line without a payload returns null here, and no warning is logged.
        val value = SshDeployUtil.extractJsonPayload(line, "~RESULT: ") ?: return null
        // Try to decode as connection details
        return decodeConnectionDetails(value)
            // If failed, check for a legacy case
            ?: decodeLegacyConnectionDetails(value)
    }

    private fun decodeLegacyConnectionDetails(value: String): DaemonConnectionDetails? {
        return try {
            val legacy = Json.decodeFromString<LegacyDaemonConnectionDetails>(value)
            val connectionDetails = legacy.toConnectionDetails()
            Logger.warn("Legacy connection to the agent. Connection: ${connectionDetails.rpcListenOn}")
            connectionDetails
        } catch (e: Exception) {
            // Decoding or conversion errors are logged and become null, so a payload that matches
            // neither form logs two warnings.
            Logger.warn("Failed to decode legacy connection details", e)
            null
        }
    }

    private fun decodeConnectionDetails(value: String): DaemonConnectionDetails? {
        return try {
            Json.decodeFromString<DaemonConnectionDetails>(value).also {
                // The require failure is caught below like a decode error, so details without
                // restListenOn fall through to the legacy decode.
                require(it.restListenOn != null) { "Rest Listen On should be not null" }
            }
        } catch (e: Exception) {
            Logger.warn("Failed to decode connection details", e)
            null
        }
    }
}
