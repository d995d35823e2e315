/*
 * Describes a failed download as a serializable error cause with a required URL and an optional
 * reason, tagged "download_failed". equals and hashCode both use both fields. Two causes with the
 * same url but different reasons are therefore unequal. The top-level lambda function fills a
 * Builder and calls its internal build, so url must be set inside the lambda.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Download could not be completed. */
@Serializable
@SerialName("download_failed")
@JsonClassDiscriminator("code")
class ToolErrorDownloadFailed(
  @SerialName("url")
  val url: String,
  @SerialName("reason")
  val reason: String? = null,
) : ToolErrorCause {
  override fun toString(): String = buildString {
    append("ToolErrorDownloadFailed(")
    append("url=$url, ")
    append("reason=$reason")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorDownloadFailed) return false
    if (url != other.url) return false
    if (reason != other.reason) return false
    return true
  }

  override fun hashCode(): Int {
    var result = url.hashCode()
    // A null reason adds 0, so url "a" with no reason hashes to 97 * 31 = 3007.
    result = 31 * result + (reason?.hashCode() ?: 0)
    return result
  }

  class Builder {
    /**
     * Left unassigned, build throws UninitializedPropertyAccessException.
     */
    lateinit var url: String
    /**
     * Defaults to null, so setting only url yields a cause with no reason.
     */
    var reason: String? = null

    internal fun build(): ToolErrorDownloadFailed = ToolErrorDownloadFailed(url, reason)
  }
}

/** Builds a [ToolErrorDownloadFailed] by configuring a [ToolErrorDownloadFailed.Builder]. */
fun ToolErrorDownloadFailed(block: ToolErrorDownloadFailed.Builder.() -> Unit): ToolErrorDownloadFailed {
  val builder = ToolErrorDownloadFailed.Builder()
  builder.block()
  return builder.build()
}
