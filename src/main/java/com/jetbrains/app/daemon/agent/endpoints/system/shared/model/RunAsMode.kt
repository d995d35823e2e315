/*
 * Defines the run-as modes that travel as plain strings. A custom serializer writes each
 * constant's value string and reads a string back by matching it against those values. A string
 * that matches no constant decodes to unknown_default_open_api instead of failing, so modes this
 * code does not know still deserialize.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = RunAsMode.Serializer::class)
public enum class RunAsMode(
  public val `value`: String,
) {
  @SerialName(value = "RunAsUser")
  RunAsUser("RunAsUser"),
  @SerialName(value = "RunAsAdministrator")
  RunAsAdministrator("RunAsAdministrator"),
  @SerialName(value = "unknown_default_open_api")
  unknown_default_open_api("unknown_default_open_api");

  public companion object

  /** Encodes the mode as its string value; unrecognised values decode to [unknown_default_open_api]. */
  public object Serializer : KSerializer<RunAsMode> {
    private val baseSerializer: KSerializer<String> = String.serializer()

    /**
     * Reusing the String descriptor makes a mode appear in the serial format as a primitive
     * string, not as an enum.
     */
    override val descriptor: SerialDescriptor = baseSerializer.descriptor

    override fun serialize(encoder: Encoder, `value`: RunAsMode) {
      encoder.encodeSerializableValue(baseSerializer, `value`.`value`)
    }

    override fun deserialize(decoder: Decoder): RunAsMode {
      val decodedValue = decoder.decodeSerializableValue(baseSerializer)
      // Matching is exact and case-sensitive; for example, "runasuser" matches nothing and yields
      // unknown_default_open_api.
      return entries.firstOrNull { it.`value` == decodedValue }
          ?: unknown_default_open_api
    }
  }
}
