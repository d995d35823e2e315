/*
 * Signs a user in with the OAuth 2 authorization code flow and keeps the tokens in a keychain
 * secret that the AuthNUser points to. logIn starts a loopback HTTP server and opens the authorize
 * URL in the browser. It then waits for a callback with the matching state, trades the code for
 * tokens and replaces any earlier secret. currentUser and logOut work only through the stored
 * AuthNUser. initAuthN registers its entity type before returning the handler.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AccessToken
import com.jetbrains.app.daemon.auth.authn.AccountInfo
import com.jetbrains.app.daemon.auth.authn.AuthNTokens
import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.authn.AuthNUserHandler
import com.jetbrains.app.daemon.auth.authn.asAccountInfo
import com.jetbrains.app.daemon.auth.authn.authNJson
import com.jetbrains.app.daemon.auth.jcp.JcpHandler
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.app.keychain.randomUuid
import com.jetbrains.rhizomedb.register
import fleet.kernel.Durable
import fleet.kernel.change
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.URI
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account server (OAuth 2 / OpenID Connect); a setting points it elsewhere. */
val authHost: String = System.getenv("JETBRAINS_DAEMON_AUTH_HOST") ?: "https://account.example"

/**
 * Sent as client_id in both the authorize and the token request.
 */
private const val CLIENT_ID = "jetbrainsd"

suspend fun initAuthN(
  httpClientProvider: HttpClientProvider,
  scope: CoroutineScope,
  systemUriLauncher: SystemUriLauncher,
  keychain: Keychain,
): AuthNUserHandler {
  // Registration comes before any handler method can query or create AuthNUser entities.
  change { register(AuthNUser) }
  return AuthNUserHandlerImpl(httpClientProvider, systemUriLauncher)
}

fun initJcp(httpClientProvider: HttpClientProvider, scope: CoroutineScope, keychain: Keychain): JcpHandler = object : JcpHandler {}

/** Signs in with the authorization code flow: the browser comes back to a callback on this machine's loopback. */
private class AuthNUserHandlerImpl(
  private val httpClientProvider: HttpClientProvider,
  private val uriLauncher: SystemUriLauncher,
) : AuthNUserHandler {
  override suspend fun logIn(): AccountInfo {
    val code = CompletableDeferred<String>()
    // The random state ties the callback to this sign-in. A request whose code or state is missing
    // or different gets 400 and leaves the wait going.
    val state = randomUuid().toString()
    // Port 0 lets the OS pick a free port. The real port is read back below to build the redirect
    // URI.
    val callback = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
      routing {
        get("/") {
          val received = call.request.queryParameters["code"]
          if (received == null || call.request.queryParameters["state"] != state) {
            call.respond(HttpStatusCode.BadRequest)
          }
          else {
            // complete returns false once the deferred is done, so only the first valid code is
            // used. Later valid requests still get the success page.
            code.complete(received)
            call.respondText("Signed in. You can close this page.")
          }
        }
      }
    }.startSuspend()
    try {
      // The same redirectUri string goes to the token request, since the two have to match.
      val redirectUri = "http://127.0.0.1:${callback.engine.resolvedConnectors().first().port}/"
      val authorize = URLBuilder("$authHost/oauth2/auth").apply {
        parameters.append("response_type", "code")
        parameters.append("client_id", CLIENT_ID)
        parameters.append("scope", "openid profile email")
        parameters.append("redirect_uri", redirectUri)
        parameters.append("state", state)
      }
      uriLauncher.launchUri(URI(authorize.buildString()))
      // Without a valid callback within five minutes, withTimeout throws
      // TimeoutCancellationException, and the finally block still stops the server.
      val tokens = requestTokens(withTimeout(5.minutes) { code.await() }, redirectUri)
      val account = tokens.asAccountInfo()
      val secretId = randomUuid()
      // The old secret is deleted in the same change that stores the new tokens and creates the
      // new user.
      change {
        AuthNUser.singleOrNull()?.secret?.delete()
        val secret = UuidStringSecret.new(daemonStorageKey, secretId, authNJson.encodeToString(AuthNTokens.serializer(), tokens))
        AuthNUser.new {
          it[AuthNUser.secretAttr] = secret
          it[Durable.storageKeyAttr] = daemonStorageKey
        }
      }
      return account
    }
    finally {
      // A grace period and timeout of zero stop the callback server at once, after success,
      // failure or timeout alike.
      callback.stopSuspend(0, 0)
    }
  }

  /**
   * Null when no one is signed in or the secret can't be read. asAccountInfo still throws if the
   * stored tokens have no ID token.
   */
  override suspend fun currentUser(): AccountInfo? = AuthNUser.withLoggedInUser { _, tokens -> tokens.asAccountInfo() }

  override suspend fun logOut() {
    change { AuthNUser.singleOrNull()?.secret?.delete() }
  }

  private suspend fun requestTokens(code: String, redirectUri: String): AuthNTokens {
    val response = httpClientProvider.httpClient().submitForm("$authHost/oauth2/token", parameters {
      append("grant_type", "authorization_code")
      append("code", code)
      append("redirect_uri", redirectUri)
      append("client_id", CLIENT_ID)
    })
    // A non-2xx status throws IllegalStateException that names the status, and no tokens are kept.
    check(response.status.isSuccess()) { "token request failed: ${response.status}" }
    val body = authNJson.decodeFromString(TokenResponse.serializer(), response.bodyAsText())
    // The expiry uses this machine's clock when the response arrives. For example, expires_in 3600
    // gives now plus one hour.
    return AuthNTokens(body.idToken, AccessToken(body.accessToken, Clock.System.now() + body.expiresIn.seconds))
  }
}

/**
 * authNJson ignores unknown keys, so extra fields in the token response are dropped. A missing
 * id_token becomes null.
 */
@Serializable
private class TokenResponse(
  @SerialName("access_token") val accessToken: String,
  @SerialName("id_token") val idToken: String? = null,
  @SerialName("expires_in") val expiresIn: Long,
)
