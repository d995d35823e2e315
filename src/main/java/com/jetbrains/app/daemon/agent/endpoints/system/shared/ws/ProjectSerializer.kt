/*
 * Reads and writes Project values by a string discriminator: decoding picks a concrete serializer
 * from the discriminator, encoding writes IntellijProject under the "intellij" tag, and Unknown
 * can be read but never written.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ProjectSerializer : KSerializer<Project> {
  override fun deserialize(decoder: Decoder): Project {
    return decoder.deserialize { strategyFor(it) }
  }

  // Any discriminator other than "intellij" is read as Unknown.
  private fun strategyFor(discriminator: String): DeserializationStrategy<Project> = when (discriminator) {
    "intellij" -> Project.IntellijProject.serializer()
    else -> Project.Unknown.serializer()
  }

  /**
   * Reports Unknown's descriptor for every Project, including IntellijProject values.
   */
  override val descriptor: SerialDescriptor = Project.Unknown.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Project) {
    when (value) {
      is Project.IntellijProject -> {
        encoder.serialize(Project.IntellijProject.serializer(), value, "intellij")
      }

      is Project.Unknown -> {
        // Throws IllegalStateException, since no discriminator is written for Unknown.
        error("Cannot serialize Unknown")
      }
    }
  }
}
