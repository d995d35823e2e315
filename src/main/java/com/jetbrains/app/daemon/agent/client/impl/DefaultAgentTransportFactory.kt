/*
 * Builds a new OkHttp-backed Ktor client on each call for one agent connection. The engine uses
 * the connection's proxy and turns off OkHttp's retry on connection failure. The shared
 * defaultConfig adds base request defaults, a request timeout and INFO logging. JSON content
 * negotiation and WebSockets are installed on top of that.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.ktor.KtorLogger
import com.jetbrains.app.logger.tag

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json

import kotlin.time.Duration.Companion.seconds

import kotlinx.serialization.json.Json

internal class DefaultAgentTransportFactory(private val transportLogger: Logger) : AgentTransportFactory {
    override fun createHttpClient(connectionDetails: AgentConnectionDetails): HttpClient =
        HttpClient(OkHttp) {
            engine {
                config {
                    proxy(connectionDetails.proxy)
                    // A failed connection is not retried by OkHttp, so the failure reaches the
                    // caller directly.
                    retryOnConnectionFailure(false)
                }
            }
            defaultConfig(connectionDetails)
            install(ContentNegotiation) {
                json(
                    Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                    }
                )
            }
            install(WebSockets) {
                // Open WebSocket sessions send a ping every 5 seconds, which is 5000 ms.
                pingIntervalMillis = 5.seconds.inWholeMilliseconds
            }
        }

    private fun HttpClientConfig<*>.defaultConfig(connectionDetails: AgentConnectionDetails) {
        // Non-2xx responses are returned instead of thrown, so callers such as status must check
        // the status code themselves.
        expectSuccess = false
        defaultRequest {
            applyAgentConnectionDefaults(connectionDetails)
        }
        install(HttpTimeout) {
            // This limit covers the whole request, from sending it to receiving the response.
            requestTimeoutMillis = AgentClientConsts.httpClientTimeout
        }
        install(Logging) {
            level = LogLevel.INFO
            // Request logs go through the transport logger under the tag "Service HttpClient".
            logger = KtorLogger(transportLogger.tag("Service HttpClient"))
        }
    }
}
