/*
 * Declares a client API in which every operation runs a caller-supplied suspend block with
 * channels typed to that operation's messages. Two-way operations give the block a ReceiveChannel
 * for server messages and a SendChannel for client messages. Stream-only operations give just a
 * ReceiveChannel. Some of these take a channelId or toolId argument to choose what is streamed.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client.ws

import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.LogArchiveChunk
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.PingMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.PongMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.Project
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SideInstallToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SystemConnectionClientMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SystemConnectionServerMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationEvent
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolState
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolStatus
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.UpdateToolRequest

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import com.jetbrains.app.daemon.agent.client.AgentClient

public interface AgentSystemWsApi {
  /**
   * Inbound items are SystemConnectionServerMessage and outbound ones are
   * SystemConnectionClientMessage.
   */
  public suspend fun connection(block: suspend (ReceiveChannel<SystemConnectionServerMessage>, SendChannel<SystemConnectionClientMessage>) -> Unit)

  public suspend fun internalPingpong(block: suspend (ReceiveChannel<PongMessage>,
      SendChannel<PingMessage>) -> Unit)

  /**
   * Uses the same ToolOperationResponse inbound type as updateTool, and only the request type sent
   * differs.
   */
  public suspend fun sideInstallTool(block: suspend (ReceiveChannel<ToolOperationResponse>,
      SendChannel<SideInstallToolRequest>) -> Unit)

  public suspend fun updateTool(block: suspend (ReceiveChannel<ToolOperationResponse>,
      SendChannel<UpdateToolRequest>) -> Unit)

  /**
   * Receive-only: the block cannot send anything back on this operation.
   */
  public suspend fun toolOperationStatus(channelId: String, block: suspend
      (ReceiveChannel<ToolOperationEvent>) -> Unit)

  /**
   * Each received element is a whole List of ToolState rather than a single state.
   */
  public suspend fun waitForIdle(toolId: String, block: suspend (ReceiveChannel<List<ToolState>>)
      -> Unit)

  public suspend fun getToolStatus(channelId: String, block: suspend (ReceiveChannel<ToolStatus>)
      -> Unit)

  /**
   * channelId defaults to null, so callers may leave it out. Output arrives as a stream of
   * LogArchiveChunk values.
   */
  public suspend fun logs(channelId: String? = null, block: suspend
      (ReceiveChannel<LogArchiveChunk>) -> Unit)

  /**
   * Takes no argument besides the block, and each element is a full List of Project.
   */
  public suspend fun projects(block: suspend (ReceiveChannel<List<Project>>) -> Unit)
}

/**
 * Obtains client for the agent's system WebSocket service.
 */
fun AgentClient.agentSystemWsApi(): AgentSystemWsApi {
  return AgentSystemWsApiImpl(this)
}
