/*
 * Converts OpenError to and from its wire form by pairing each case's serializer with a
 * discriminator string. Decoding lets the deserialize helper choose a strategy from the incoming
 * tag, and encoding passes the matching serializer and tag to the serialize helper.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object OpenErrorSerializer : KSerializer<OpenError> {
  override val descriptor: SerialDescriptor = OpenError.Unknown.serializer().descriptor

  override fun deserialize(decoder: Decoder): OpenError {
    // The lambda gets the tag found by decoder.deserialize, which may be null, and returns the
    // strategy for it; for example "workspace-not-found" yields WorkspaceNotFoundError.
    return decoder.deserialize { d -> deserializerFor(d) }
  }

  override fun serialize(encoder: Encoder, value: OpenError) {
    // These tags are written out apart from each case's @SerialName, so renaming one means
    // changing both. Unknown has no tag to write and throws IllegalStateException, so only the
    // four singleton cases can be encoded.
    when (value) {
      is OpenError.FailedToOpenError ->
        encoder.serialize(OpenError.FailedToOpenError.serializer(), value, "failed-to-open")

      is OpenError.MethodNotFoundError ->
        encoder.serialize(OpenError.MethodNotFoundError.serializer(), value, "method-not-found")

      is OpenError.DefaultMethodNotFoundError ->
        encoder.serialize(
          OpenError.DefaultMethodNotFoundError.serializer(),
          value,
          "default-method-not-found",
        )

      is OpenError.WorkspaceNotFoundError ->
        encoder.serialize(
          OpenError.WorkspaceNotFoundError.serializer(),
          value,
          "workspace-not-found",
        )

      is OpenError.Unknown -> error("Cannot serialize Unknown")
    }
  }

  // Missing or unrecognized discriminators fall back to Unknown.
  private fun deserializerFor(discriminator: String?): DeserializationStrategy<OpenError> =
    when (discriminator) {
      "failed-to-open" -> OpenError.FailedToOpenError.serializer()
      "method-not-found" -> OpenError.MethodNotFoundError.serializer()
      "default-method-not-found" -> OpenError.DefaultMethodNotFoundError.serializer()
      "workspace-not-found" -> OpenError.WorkspaceNotFoundError.serializer()
      else -> OpenError.Unknown.serializer()
    }
}
