/*
 * Converts ToolErrorCause values to and from JSON by hand, using the string in the object's "code"
 * field to pick the concrete type. Decoding reads the whole element as a tree, then
 * selectDeserializer picks a subtype serializer, which decodes that same tree; any code it does
 * not recognise yields Unknown. Encoding matches the value's runtime type, encodes it with that
 * type's own serializer, then writes the matching code string into the resulting object. The
 * file-level constants are the only link between the two directions, so each must appear in both
 * the decoding and the encoding when.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Sealed hierarchy describing the cause of a tool error.
 * The concrete cause type is selected by the `code` JSON field.
 */
@Serializable(with = ToolErrorCause.Serializer::class)
@JsonClassDiscriminator("code")
sealed interface ToolErrorCause {
  /**
   * Fallback for a code that is missing, JSON null, not a primitive or unrecognised; it only ever
   * comes from decoding, since serialize rejects it with IllegalArgumentException.
   */
  @Serializable
  @SerialName(UNKNOWN_DISCRIMINATOR)
  object Unknown : ToolErrorCause

  object Serializer : KSerializer<ToolErrorCause> {
    /**
     * Borrowed from a PolymorphicSerializer over the interface, so the descriptor reports a
     * polymorphic kind even though the type choice below is done by hand.
     */
    override val descriptor: SerialDescriptor = PolymorphicSerializer(ToolErrorCause::class).descriptor

    override fun deserialize(decoder: Decoder): ToolErrorCause {
      val jsonDecoder = decoder as? JsonDecoder
                        ?: error("ToolErrorCause.Serializer can be used only with JSON format")
      // The element is read in full before the type is known, because the code key may appear
      // anywhere among the object's fields.
      val tree = jsonDecoder.decodeJsonElement()
      val objTree = tree as? JsonObject
                    ?: error("ToolErrorCause can be deserialized only from a JSON object")

      val type = selectDeserializer(objTree)
      // The chosen serializer decodes the same tree, code key included, with the decoder's own
      // Json instance and settings.
      return jsonDecoder.json.decodeFromJsonElement(type, objTree)
    }

    private fun selectDeserializer(obj: JsonObject): KSerializer<out ToolErrorCause> {
      // For {"code":"cancelled"} this gives "cancelled". A missing key, JSON null, or a nested
      // object or array gives null. A number such as 5 gives the text "5", which matches no case.
      val code = (obj["code"] as? JsonPrimitive)?.contentOrNull

      // Unmatched codes, null among them, fall to Unknown instead of throwing, so a code not
      // listed here still decodes.
      return when (code) {
        // Each case must use the same constant as its branch in serialize, or a value will not
        // survive a round trip.
        CHANNEL_BUSY_DISCRIMINATOR -> ToolErrorChannelBusy.serializer()
        TOOL_NOT_FOUND_DISCRIMINATOR -> ToolErrorToolNotFound.serializer()
        BUILD_NOT_FOUND_DISCRIMINATOR -> ToolErrorBuildNotFound.serializer()
        CANCELLED_DISCRIMINATOR -> ToolErrorCancelled.serializer()
        DOWNLOAD_FAILED_DISCRIMINATOR -> ToolErrorDownloadFailed.serializer()
        CANNOT_REMOVE_FILES_DISCRIMINATOR -> ToolErrorCannotRemoveFiles.serializer()
        VERIFICATION_FAILED_DISCRIMINATOR -> ToolErrorVerificationFailed.serializer()
        MANAGED_BY_HOST_PROVISIONING_DISCRIMINATOR -> ToolErrorManagedByHostProvisioning.serializer()
        LAUNCH_TIMEOUT_DISCRIMINATOR -> ToolErrorLaunchTimeout.serializer()
        UNCLASSIFIED_DISCRIMINATOR -> ToolErrorUnclassified.serializer()
        PROCESS_FAILED_DISCRIMINATOR -> ToolErrorProcessFailed.serializer()
        STOP_TIMEOUT_DISCRIMINATOR -> ToolErrorStopTimeout.serializer()
        NOT_ENOUGH_DISK_SPACE_DISCRIMINATOR -> ToolErrorNotEnoughDiskSpace.serializer()
        TEMPORARY_DIRECTORY_FAILED_DISCRIMINATOR -> ToolErrorTemporaryDirectoryFailed.serializer()
        NO_INSTALLATION_DIRECTORY_DISCRIMINATOR -> ToolErrorNoInstallationDirectory.serializer()
        EXTRACTION_FAILED_DISCRIMINATOR -> ToolErrorExtractionFailed.serializer()
        PROCESS_EXITED_DISCRIMINATOR -> ToolErrorProcessExited.serializer()
        CANNOT_WRITE_FILES_DISCRIMINATOR -> ToolErrorCannotWriteFiles.serializer()
        else -> Unknown.serializer()
      }
    }

    override fun serialize(encoder: Encoder, value: ToolErrorCause) {
      val jsonEncoder = encoder as? JsonEncoder
                        ?: error("ToolErrorCause.Serializer can be used only with JSON format")

      // Each branch pairs a subtype with its serializer and its code string.
      when (value) {
        is ToolErrorNotEnoughDiskSpace -> this.doSerialize(value, ToolErrorNotEnoughDiskSpace.serializer(), NOT_ENOUGH_DISK_SPACE_DISCRIMINATOR, jsonEncoder)
        is ToolErrorDownloadFailed -> this.doSerialize(value, ToolErrorDownloadFailed.serializer(), DOWNLOAD_FAILED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorVerificationFailed -> this.doSerialize(value, ToolErrorVerificationFailed.serializer(), VERIFICATION_FAILED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorNoInstallationDirectory -> this.doSerialize(value, ToolErrorNoInstallationDirectory.serializer(), NO_INSTALLATION_DIRECTORY_DISCRIMINATOR, jsonEncoder)
        is ToolErrorCannotWriteFiles -> this.doSerialize(value, ToolErrorCannotWriteFiles.serializer(), CANNOT_WRITE_FILES_DISCRIMINATOR, jsonEncoder)
        is ToolErrorCannotRemoveFiles -> this.doSerialize(value, ToolErrorCannotRemoveFiles.serializer(), CANNOT_REMOVE_FILES_DISCRIMINATOR, jsonEncoder)
        is ToolErrorExtractionFailed -> this.doSerialize(value, ToolErrorExtractionFailed.serializer(), EXTRACTION_FAILED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorTemporaryDirectoryFailed -> this.doSerialize(value, ToolErrorTemporaryDirectoryFailed.serializer(), TEMPORARY_DIRECTORY_FAILED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorBuildNotFound -> this.doSerialize(value, ToolErrorBuildNotFound.serializer(), BUILD_NOT_FOUND_DISCRIMINATOR, jsonEncoder)
        is ToolErrorToolNotFound -> this.doSerialize(value, ToolErrorToolNotFound.serializer(), TOOL_NOT_FOUND_DISCRIMINATOR, jsonEncoder)
        is ToolErrorChannelBusy -> this.doSerialize(value, ToolErrorChannelBusy.serializer(), CHANNEL_BUSY_DISCRIMINATOR, jsonEncoder)
        is ToolErrorManagedByHostProvisioning -> this.doSerialize(value, ToolErrorManagedByHostProvisioning.serializer(), MANAGED_BY_HOST_PROVISIONING_DISCRIMINATOR, jsonEncoder)
        is ToolErrorCancelled -> this.doSerialize(value, ToolErrorCancelled.serializer(), CANCELLED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorLaunchTimeout -> this.doSerialize(value, ToolErrorLaunchTimeout.serializer(), LAUNCH_TIMEOUT_DISCRIMINATOR, jsonEncoder)
        is ToolErrorProcessExited -> this.doSerialize(value, ToolErrorProcessExited.serializer(), PROCESS_EXITED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorProcessFailed -> this.doSerialize(value, ToolErrorProcessFailed.serializer(), PROCESS_FAILED_DISCRIMINATOR, jsonEncoder)
        is ToolErrorStopTimeout -> this.doSerialize(value, ToolErrorStopTimeout.serializer(), STOP_TIMEOUT_DISCRIMINATOR, jsonEncoder)
        is ToolErrorUnclassified -> this.doSerialize(value, ToolErrorUnclassified.serializer(), UNCLASSIFIED_DISCRIMINATOR, jsonEncoder)

        is Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
      }
    }

    /**
     * Encodes value to a tree with its own serializer and then sets the code key. Any code the
     * subtype's fields produced is overwritten. For example, a ToolErrorCancelled whose fields
     * encode as {} is written as {"code":"cancelled"}.
     */
    private fun<T : Any> doSerialize(value: T, serializer: KSerializer<T>, discriminator: String, jsonEncoder: JsonEncoder) {
      val tree = jsonEncoder.json.encodeToJsonElement(serializer, value)
      // Output that is not an object has nowhere to hold the code key, so it fails here instead of
      // being written without one.
      val treeObj = tree as? JsonObject
                    ?: error("${value::class} must be serialized to a JSON object")

      // The tree is copied into a mutable map because JsonObject is read-only. The copy keeps the
      // original key order, and a new code key goes at the end.
      val treeRewritten = treeObj.toMutableMap()
      treeRewritten["code"] = JsonPrimitive(discriminator)

      // The rewritten tree is written in place of the value, so the subtype serializer never
      // writes to the outer encoder directly.
      jsonEncoder.encodeJsonElement(JsonObject(treeRewritten))
    }
  }

  companion object
}

/**
 * Serial name of Unknown only. Receiving this string still lands in the else branch, and serialize
 * never writes it.
 */
private const val UNKNOWN_DISCRIMINATOR = "unknown_api_sealed_value"

/**
 * Code strings used for the JSON code key in both directions; changing one changes the wire format
 * for reading and writing alike.
 */
private const val NOT_ENOUGH_DISK_SPACE_DISCRIMINATOR = "not_enough_disk_space"
private const val BUILD_NOT_FOUND_DISCRIMINATOR = "build_not_found"
private const val LAUNCH_TIMEOUT_DISCRIMINATOR = "launch_timeout"
private const val PROCESS_EXITED_DISCRIMINATOR = "process_exited"
private const val DOWNLOAD_FAILED_DISCRIMINATOR = "download_failed"
private const val VERIFICATION_FAILED_DISCRIMINATOR = "verification_failed"
private const val NO_INSTALLATION_DIRECTORY_DISCRIMINATOR = "no_installation_directory"
private const val CANNOT_REMOVE_FILES_DISCRIMINATOR = "cannot_remove_files"
private const val CANNOT_WRITE_FILES_DISCRIMINATOR = "cannot_write_files"
private const val EXTRACTION_FAILED_DISCRIMINATOR = "extraction_failed"
private const val TEMPORARY_DIRECTORY_FAILED_DISCRIMINATOR = "temporary_directory_failed"
private const val TOOL_NOT_FOUND_DISCRIMINATOR = "tool_not_found"
private const val CHANNEL_BUSY_DISCRIMINATOR = "channel_busy"
private const val MANAGED_BY_HOST_PROVISIONING_DISCRIMINATOR = "managed_by_host_provisioning"
private const val CANCELLED_DISCRIMINATOR = "cancelled"
private const val PROCESS_FAILED_DISCRIMINATOR = "process_failed"
private const val STOP_TIMEOUT_DISCRIMINATOR = "stop_timeout"
private const val UNCLASSIFIED_DISCRIMINATOR = "unclassified"
