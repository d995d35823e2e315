/*
 * Implementations get each SSH prompt event together with a suspend handler that takes a
 * PromptResponse.
 */
package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse

interface PromptEventHandler {
  fun handlePromptEvent(event: PromptEvent, handler: suspend (PromptResponse) -> Unit?)
}
