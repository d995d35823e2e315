package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
public inline fun LaunchToolSuccess(block: LaunchToolSuccess.Builder.() -> Unit): LaunchToolSuccess {
  contract {
    callsInPlace(block, kotlin.contracts.InvocationKind.EXACTLY_ONCE)
  }
  return LaunchToolSuccess.Builder().apply(block).build()
}
