/*
 * Stores SSH targets as environment entities, keyed by user, host and port, under one provider
 * with the "ssh" id. upsert must run inside a ChangeScope. It first makes sure the provider
 * exists, then returns a stored entity with the same three values or creates one. The new entity's
 * name is built from those three values.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.environments.ProviderEntity
import com.jetbrains.app.environments.ProviderId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import kotlinx.serialization.builtins.serializer

class SshEnvironmentEntity(override val eid: EID) : EnvironmentEntity() {
  val user: String? by userAttr
  val host: String by hostAttr
  val port: Int? by portAttr

  companion object : EnvironmentEntity.Type<SshEnvironmentEntity>(SshEnvironmentEntity.Companion::class, ::SshEnvironmentEntity) {
    val PROVIDER_ID = ProviderId("ssh")
    private val userAttr = optionalValue("user", String.serializer())
    private val hostAttr = requiredValue("host", String.serializer())
    private val portAttr = optionalValue("port", Int.serializer())

    context(_: ChangeScope)
    fun upsert(
      user: String?,
      host: String,
      port: Int?,
    ): SshEnvironmentEntity {
      // This runs on every call, even when a matching environment already exists.
      val provider = ProviderEntity.upsert(PROVIDER_ID, "SSH")
      return findBySshAttributes(user, host, port)
             ?: new {
               it.fill(sshAttributesToName(user, host, port), provider)
               it[userAttr] = user
               it[hostAttr] = host
               it[portAttr] = port
             }
    }

    fun findBySshAttributes(
      user: String?,
      host: String,
      port: Int?,
    ): SshEnvironmentEntity? =
      all().firstOrNull { it.host == host && it.user == user && it.port == port }

    /**
     * For example, user "dev", host "box" and port 2222 give "dev@box:2222"; a null user and port
     * give just "box".
     */
    private fun sshAttributesToName(user: String?, host: String, port: Int?) =
      buildString {
        if (user != null) {
          append(user).append('@')
        }
        append(host)
        if (port != null) {
          append(':').append(port)
        }
      }
  }
}
