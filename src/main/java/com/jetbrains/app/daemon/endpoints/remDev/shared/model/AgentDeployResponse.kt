/*
 * Models the reply to an agent deploy request as a sealed type with a success case and an error
 * case, told apart in JSON by the serial names "success" and "error". Each case has a builder and
 * a top-level function named like the class, so callers can write AgentDeployError { error = ...
 * }.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AgentDeployResponse

/** The deployed agent listens on [listenOn] (its RPC address) and takes [authToken] (empty when none). */
@Serializable
@SerialName("success")
class AgentDeploySuccess(
    val listenOn: String,
    val authToken: String,
) : AgentDeployResponse {
    /**
     * authToken is left out of the string form, so logging the response prints only the address.
     */
    override fun toString(): String = "AgentDeploySuccess(listenOn=$listenOn)"

    class Builder {
        lateinit var listenOn: String
        lateinit var authToken: String

        /**
         * Throws UninitializedPropertyAccessException if the block left either lateinit field
         * unset.
         */
        internal fun build(): AgentDeploySuccess = AgentDeploySuccess(listenOn = listenOn, authToken = authToken)
    }
}

fun AgentDeploySuccess(block: AgentDeploySuccess.Builder.() -> Unit): AgentDeploySuccess = AgentDeploySuccess.Builder().apply(block).build()

@Serializable
@SerialName("error")
class AgentDeployError(
    val error: String,
) : AgentDeployResponse {
    override fun toString(): String = "AgentDeployError(error=$error)"

    class Builder {
        lateinit var error: String

        /**
         * Throws UninitializedPropertyAccessException when the block never set error.
         */
        internal fun build(): AgentDeployError = AgentDeployError(error = error)
    }
}

fun AgentDeployError(block: AgentDeployError.Builder.() -> Unit): AgentDeployError = AgentDeployError.Builder().apply(block).build()
