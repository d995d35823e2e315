/*
 * Names why a client download failed as a sealed interface whose cases carry only the detail
 * needed to report it: a URL for failures while fetching, an archive path for archive failures, a
 * file path for local file work. The kebab-case serial names are the type values a client must
 * match on.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a client download failed. */
@Serializable
sealed interface FrontendDownloadErrorType {
    @Serializable
    @SerialName("file-modification")
    data class FileModificationError(val path: String) : FrontendDownloadErrorType

    @Serializable
    @SerialName("artifact-not-found")
    data class ArtifactNotFoundError(val url: String) : FrontendDownloadErrorType

    @Serializable
    @SerialName("timeout")
    data class TimeoutError(val url: String) : FrontendDownloadErrorType

    /**
     * statusCode is the HTTP status received for url, kept beside it so the client gets both.
     */
    @Serializable
    @SerialName("unexpected-http-status")
    data class UnexpectedHttpStatusError(val url: String, val statusCode: Int) : FrontendDownloadErrorType

    @Serializable
    @SerialName("network")
    data class NetworkError(val url: String) : FrontendDownloadErrorType

    @Serializable
    @SerialName("archive-extraction")
    data class ArchiveExtractionError(val archivePath: String) : FrontendDownloadErrorType

    @Serializable
    @SerialName("archive-verification")
    data class ArchiveVerificationError(val archivePath: String) : FrontendDownloadErrorType

    /**
     * Carries the archive path, so the client can show which file had a format that could not be
     * handled.
     */
    @Serializable
    @SerialName("unsupported-archive-format")
    data class UnsupportedArchiveFormatError(val archivePath: String) : FrontendDownloadErrorType

    @Serializable
    @SerialName("manifest-generation")
    data class ManifestGenerationError(val path: String) : FrontendDownloadErrorType

    /**
     * The only case with no data, so it serializes as a bare type value.
     */
    @Serializable
    @SerialName("unexpected")
    data object UnexpectedError : FrontendDownloadErrorType
}
