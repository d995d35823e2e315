/*
 * Applies the given block to a new Builder, then returns its build() result.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

public fun UpdateSettingsRequest(block: UpdateSettingsRequest.Builder.() -> Unit): UpdateSettingsRequest =
  UpdateSettingsRequest.Builder().apply(block).build()
