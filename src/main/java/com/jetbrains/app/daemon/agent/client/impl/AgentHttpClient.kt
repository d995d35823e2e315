/*
 * Fetches the agent's status over an HttpClient. A 2xx reply is decoded as StatusResponse; any
 * other reply is logged with its path, status and body, and yields null.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

internal suspend fun HttpClient.status(logger: Logger): StatusResponse? =
    get("/status").run {
        // Non-2xx replies arrive here as normal responses rather than exceptions when the client
        // comes from DefaultAgentTransportFactory, which sets expectSuccess to false.
        if (status.isSuccess()) {
            jsonBody(StatusResponse.serializer())
        } else {
            logger.warn("GET ${request.url.encodedPath} failed with ${status}: ${bodyAsText()}")
            null
        }
    }
