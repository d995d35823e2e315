// Stand-in: replaces the account server (an OAuth 2 / OpenID Connect sign-in service, not rebuilt) for runs
// and tests on this machine. It signs in the one account it was started with, without asking:
// /oauth2/auth sends the browser straight back to the redirect URI with a one-time code, and /oauth2/token
// trades that code for an access token and an unsigned ID token (a JWT) naming the account.
// Run it with `SignInStandInKt <port> <login> <name> <email>` and point the daemon at it with
// JETBRAINS_DAEMON_AUTH_HOST=http://127.0.0.1:<port>.
package com.jetbrains.app.daemon.auth.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun signInStandIn(port: Int, login: String, name: String, email: String): EmbeddedServer<*, *> {
  val codes = ConcurrentHashMap<String, String>() // one-time code -> the redirect URI it was given for
  return embeddedServer(CIO, host = "127.0.0.1", port = port) {
    routing {
      get("/oauth2/auth") {
        val params = call.request.queryParameters
        val redirectUri = params["redirect_uri"]
        if (params["response_type"] != "code" || redirectUri == null) return@get call.respond(HttpStatusCode.BadRequest)
        val code = UUID.randomUUID().toString()
        codes[code] = redirectUri
        call.respondRedirect(URLBuilder(redirectUri).apply {
          parameters.append("code", code)
          params["state"]?.let { parameters.append("state", it) }
        }.buildString())
      }
      post("/oauth2/token") {
        val params = call.receiveParameters()
        val code = params["code"]
        if (params["grant_type"] != "authorization_code" || code == null || codes.remove(code) != params["redirect_uri"]) {
          return@post call.respond(HttpStatusCode.BadRequest)
        }
        val now = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
          put("iss", call.request.local.let { "http://${it.localAddress}:${it.localPort}" })
          put("sub", UUID.nameUUIDFromBytes(login.toByteArray()).toString())
          put("aud", params["client_id"])
          put("iat", now)
          put("exp", now + 3600)
          put("name", name)
          put("email", email)
          put("preferred_username", login)
        }
        val body = buildJsonObject {
          put("access_token", UUID.randomUUID().toString())
          put("token_type", "Bearer")
          put("expires_in", 3600)
          put("id_token", "${base64("""{"alg":"none","typ":"JWT"}""")}.${base64(claims.toString())}.")
        }
        call.respondText(body.toString(), ContentType.Application.Json)
      }
    }
  }.start()
}

private fun base64(text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

fun main(args: Array<String>) {
  val (port, login, name, email) = args
  signInStandIn(port.toInt(), login, name, email)
  Thread.currentThread().join()
}
