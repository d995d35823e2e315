package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries the details of the agent connection a request runs on, for [com.jetbrains.app.daemon.agent.client.AgentClient.getConnectionDetails].
 */
class AgentConnectionDetailsElement(val value: AgentConnectionDetails) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<AgentConnectionDetailsElement>
}
