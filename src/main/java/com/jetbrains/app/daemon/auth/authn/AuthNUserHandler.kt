package com.jetbrains.app.daemon.auth.authn

interface AuthNUserHandler {
  /** Signs in through the browser, keeps the account in place of any earlier one and returns it. */
  suspend fun logIn(): AccountInfo

  suspend fun currentUser(): AccountInfo?

  suspend fun logOut()
}
