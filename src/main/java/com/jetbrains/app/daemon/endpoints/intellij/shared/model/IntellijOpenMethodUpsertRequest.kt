package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An IDE launcher that can open workspaces of the given product code.
 */
@Serializable
data class IntellijOpenMethodUpsertRequest(
    @SerialName("toolPath") val toolPath: String,
    @SerialName("productCode") val productCode: String,
    @SerialName("toolName") val toolName: String,
)
