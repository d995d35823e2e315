/*
 * Holds a successful launchTool result, a single build-number string, with value equality and a
 * readable toString. The top-level LaunchToolSuccess function builds one through the mutable
 * Builder.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
 * Successful `launchTool` response.
 *
 * @property buildNumber the build number reported for the launched tool.
 */
@Serializable
@SerialName("success")
public class LaunchToolSuccess(
  @SerialName("buildNumber")
  public val buildNumber: String,
) : LaunchToolResponse {
  override fun toString(): String = buildString {
    append("LaunchToolSuccess(")
    append("buildNumber=$buildNumber")
    append(")")
  }

  /**
   * Equality depends only on buildNumber, matching hashCode, so instances with the same build
   * string behave as equal keys.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LaunchToolSuccess) return false
    if (buildNumber != other.buildNumber) return false
    return true
  }

  override fun hashCode(): Int {
    return buildNumber.hashCode()
  }

  public class Builder {
    /**
     * Because this is lateinit, build() throws UninitializedPropertyAccessException if the block
     * never assigns it.
     */
    public lateinit var buildNumber: String

    @PublishedApi
    internal fun build(): LaunchToolSuccess = LaunchToolSuccess(buildNumber)
  }
}

@OptIn(ExperimentalContracts::class)
public inline fun LaunchToolSuccess(block: LaunchToolSuccess.Builder.() -> Unit): LaunchToolSuccess {
  // The contract tells the compiler the block runs exactly once, so callers may assign captured
  // vals inside it.
  contract {
    callsInPlace(block, InvocationKind.EXACTLY_ONCE)
  }
  return LaunchToolSuccess.Builder().apply(block).build()
}
