/*
 * Converts ChannelStateModel values to and from a serialized form tagged with a string
 * discriminator, so each subtype is written and read by its own generated serializer. Decoding
 * hands the discriminator to a lambda that picks the subtype serializer. Encoding matches on the
 * runtime subtype and passes that same name along with the value. The discriminator strings in
 * both methods must match exactly, or a written state reads back as Unknown.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ChannelStateModelSerializer : KSerializer<ChannelStateModel> {
  /**
   * The descriptor is borrowed from Unknown's serializer, so anything that inspects this
   * serializer's descriptor sees Unknown's shape rather than a per-subtype one.
   */
  override val descriptor: SerialDescriptor =
    ChannelStateModel.Unknown.serializer().descriptor

  override fun deserialize(decoder: Decoder): ChannelStateModel {
    // The lambda only chooses which serializer reads the payload; for example, "Downloading"
    // selects Downloading.serializer(). Matching is case-sensitive, so "downloading" would decode
    // as Unknown.
    return decoder.deserialize { discriminator ->
      // Missing or unrecognized discriminators fall back to Unknown
      when (discriminator) {
        "UpdateBlocked" -> ChannelStateModel.UpdateBlocked.serializer()
        "Configuring" -> ChannelStateModel.Configuring.serializer()
        "ApplyingPatches" -> ChannelStateModel.ApplyingPatches.serializer()
        "Installing" -> ChannelStateModel.Installing.serializer()
        "Downloading" -> ChannelStateModel.Downloading.serializer()
        "NoMessage" -> ChannelStateModel.NoMessage.serializer()
        "Restarting" -> ChannelStateModel.Restarting.serializer()
        "Verifying" -> ChannelStateModel.Verifying.serializer()
        "Cancelling" -> ChannelStateModel.Cancelling.serializer()
        "Unpacking" -> ChannelStateModel.Unpacking.serializer()
        "Uninstalling" -> ChannelStateModel.Uninstalling.serializer()
        else -> ChannelStateModel.Unknown.serializer()
      }
    }
  }

  /**
   * This when has no else branch, so it must be exhaustive. A new ChannelStateModel subtype
   * therefore fails to compile until it is added here. Deserialize still needs a matching string
   * added by hand, because its else branch hides the gap.
   */
  override fun serialize(encoder: Encoder, value: ChannelStateModel) = when (value) {
    is ChannelStateModel.UpdateBlocked -> encoder.serialize(ChannelStateModel.UpdateBlocked.serializer(), value, "UpdateBlocked")
    is ChannelStateModel.Configuring -> encoder.serialize(ChannelStateModel.Configuring.serializer(), value, "Configuring")
    is ChannelStateModel.ApplyingPatches -> encoder.serialize(ChannelStateModel.ApplyingPatches.serializer(), value, "ApplyingPatches")
    is ChannelStateModel.Installing -> encoder.serialize(ChannelStateModel.Installing.serializer(), value, "Installing")
    is ChannelStateModel.Downloading -> encoder.serialize(ChannelStateModel.Downloading.serializer(), value, "Downloading")
    is ChannelStateModel.NoMessage -> encoder.serialize(ChannelStateModel.NoMessage.serializer(), value, "NoMessage")
    is ChannelStateModel.Restarting -> encoder.serialize(ChannelStateModel.Restarting.serializer(), value, "Restarting")
    is ChannelStateModel.Verifying -> encoder.serialize(ChannelStateModel.Verifying.serializer(), value, "Verifying")
    is ChannelStateModel.Cancelling -> encoder.serialize(ChannelStateModel.Cancelling.serializer(), value, "Cancelling")
    is ChannelStateModel.Unpacking -> encoder.serialize(ChannelStateModel.Unpacking.serializer(), value, "Unpacking")
    is ChannelStateModel.Uninstalling -> encoder.serialize(ChannelStateModel.Uninstalling.serializer(), value, "Uninstalling")
    is ChannelStateModel.Unknown -> error("Cannot serialize Unknown")
  }
}
