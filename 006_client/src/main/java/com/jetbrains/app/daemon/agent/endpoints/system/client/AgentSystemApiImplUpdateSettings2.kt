/*
 * Posts an UpdateSettingsRequest as the request body through a caller-supplied Ktor client, inside
 * handleExceptions.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.UpdateSettingsRequest
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Sends the settings update through [httpClient]; errors are handled by [handleExceptions] and its result is dropped.
 */
public suspend fun updateSettings2(httpClient: HttpClient, request: UpdateSettingsRequest): Unit {
  handleExceptions {
    // No URL is set here, so where the request goes depends on how httpClient was configured.
    httpClient.post { setBody(request) }
  }
}
