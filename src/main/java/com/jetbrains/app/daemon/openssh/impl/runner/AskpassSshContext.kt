/*
 * Gives each ssh run a random UUID id, also placed in its mutable environment as
 * TB_ASKPASS_SESSION_ID.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
class AskpassSshContext internal constructor() : SshContext {
    override val id: String = "${Uuid.random()}"
    override val environment: MutableMap<String, String> = mutableMapOf("TB_ASKPASS_SESSION_ID" to id)
}
