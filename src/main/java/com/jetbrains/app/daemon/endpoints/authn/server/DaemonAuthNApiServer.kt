/*
 * Maps three HTTP routes onto the authentication service. GET /authn/user answers the signed-in
 * account as JSON, or 204 No Content when there is none. POST /authn/login returns the account
 * after signing in, and POST /authn/logout answers 200 once sign-out returns.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import com.jetbrains.app.daemon.auth.authn.AccountInfo
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun Route.installDaemonAuthNApi(api: DaemonAuthNApiServerImpl) {
  get("/authn/user") {
    val ret = api.currentUser()
    if (ret != null) {
      call.respondJson(value = ret, serializer = AccountInfo.serializer())
    }
    else {
      call.respond(HttpStatusCode.NoContent)
    }
  }

  post("/authn/login") {
    call.respondJson(value = api.logIn(), serializer = AccountInfo.serializer())
  }

  post("/authn/logout") {
    api.logOut()
    call.respond(HttpStatusCode.OK)
  }
}
