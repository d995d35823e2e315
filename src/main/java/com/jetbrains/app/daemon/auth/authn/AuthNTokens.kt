package com.jetbrains.app.daemon.auth.authn

import java.util.Base64
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AccessToken(val value: String, val expiresAt: Instant)

/** The tokens of a sign-in: the OpenID Connect ID token (a JWT naming the account) and the access token. */
@Serializable
data class AuthNTokens(val idToken: String?, val accessToken: AccessToken)

@Serializable
data class AccountInfo(val userId: String, val name: String, val jbaLogin: String?, val email: String)

@Serializable
private class IdTokenClaims(
  val sub: String,
  val name: String,
  val email: String,
  @SerialName("preferred_username") val preferredUsername: String? = null,
)

internal val authNJson = Json { ignoreUnknownKeys = true }

/** The account named by the claims of the ID token. */
fun AuthNTokens.asAccountInfo(): AccountInfo {
  val payload = checkNotNull(idToken) { "no ID token" }.split('.').getOrNull(1) ?: error("the ID token is not a JWT")
  val claims = authNJson.decodeFromString(IdTokenClaims.serializer(), Base64.getUrlDecoder().decode(payload).decodeToString())
  return AccountInfo(userId = claims.sub, name = claims.name, jbaLogin = claims.preferredUsername, email = claims.email)
}
