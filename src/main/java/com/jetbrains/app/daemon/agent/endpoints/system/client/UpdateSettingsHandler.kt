/*
 * Posts an UpdateSettingsRequest as the JSON body to the agent's /updateSettings through a caller-supplied
 * Ktor client, inside handleExceptions.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.UpdateSettingsRequest
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.http.encodedPath

/**
 * Sends the settings update through [httpClient]; an error reply is thrown by throwOnError, errors are handled by
 * [handleExceptions].
 */
public suspend fun updateSettingsHandler(httpClient: HttpClient, request: UpdateSettingsRequest): Unit {
  handleExceptions {
    httpClient.post {
      url { encodedPath = "/updateSettings" }
      setJsonBody(request, UpdateSettingsRequest.serializer())
    }.throwOnError()
  }
}
