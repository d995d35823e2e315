// Stand-in for the unpublished com.jetbrains.libraries.ex helper library: only the members this project calls.
package com.jetbrains.libraries.ex.serialization

import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A [Path] as its string form. */
object PathSerializer : KSerializer<Path> {
  override val descriptor = PrimitiveSerialDescriptor("java.nio.file.Path", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): Path = Paths.get(decoder.decodeString())
}
