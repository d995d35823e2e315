/*
 * Forwards the current-user lookup, sign-in and sign-out directly to AuthNUserHandler, with no
 * caching or error handling of its own, so handler failures reach the route unchanged.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.auth.authn.AccountInfo
import com.jetbrains.app.daemon.auth.authn.AuthNUserHandler
import com.jetbrains.app.daemon.network.HttpClientProvider

class DaemonAuthNApiServerImpl(
  private val httpClientProvider: HttpClientProvider,
  private val authNUserHandler: AuthNUserHandler,
) {
  suspend fun currentUser(): AccountInfo? = authNUserHandler.currentUser()

  suspend fun logIn(): AccountInfo = authNUserHandler.logIn()

  suspend fun logOut() = authNUserHandler.logOut()
}
