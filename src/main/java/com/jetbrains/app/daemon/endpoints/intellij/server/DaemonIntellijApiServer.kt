package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijIdeDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertResponse
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertResponse

interface DaemonIntellijApiServer {
  suspend fun intellijDiscover(request: IntellijIdeDiscoveryRequest)

  suspend fun listWorkspaces(id: List<String>?): List<IntellijWorkspace>

  suspend fun batchUpsertWorkspaces(request: IntellijWorkspacesBatchUpsertRequest): IntellijWorkspacesBatchUpsertResponse

  suspend fun upsertOpenMethod(request: IntellijOpenMethodUpsertRequest): IntellijOpenMethodUpsertResponse
}
