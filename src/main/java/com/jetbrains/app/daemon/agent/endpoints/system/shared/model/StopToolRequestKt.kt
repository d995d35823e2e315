@file:JvmName("StopToolRequestKt")

package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun StopToolRequest(block: StopToolRequest.Builder.() -> Unit): StopToolRequest {
  return StopToolRequest.Builder().apply(block).build()
}
