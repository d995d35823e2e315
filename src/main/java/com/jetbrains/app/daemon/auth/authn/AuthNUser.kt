package com.jetbrains.app.daemon.auth.authn

import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.json.Json

/** The signed-in account; its tokens are a keychain secret, so signing out (deleting the secret) removes the user too. */
class AuthNUser(override val eid: EID) : Entity {
  val secret: UuidStringSecret by secretAttr

  companion object : DurableEntityType<AuthNUser>(AuthNUser::class.qualifiedName!!, "", ::AuthNUser) {
    val secretAttr: Required<UuidStringSecret> = requiredRef("secret")

    /** Runs [block] with the signed-in user and their tokens; null when no one is signed in or the tokens can't be read. */
    suspend fun <T> withLoggedInUser(block: suspend (AuthNUser, AuthNTokens) -> T): T? {
      val user = singleOrNull() ?: return null
      val tokens = user.secret.awaitSecret().getOrNull() ?: return null
      return block(user, Json.decodeFromString(AuthNTokens.serializer(), tokens))
    }
  }
}
