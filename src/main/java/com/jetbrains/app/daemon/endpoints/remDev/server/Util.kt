/*
 * Translates between the remote-development and SSH forms of the interactive prompt protocol, and
 * turns frontend download failures and progress steps into client-facing types. Answers go from
 * remote development to SSH through toSsh. SSH events come back through toRemDev, which unwraps
 * each event and passes its request, error or cancel payload to a matching private converter. The
 * prompt converters copy every field across unchanged.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.FrontendDownloadErrorType
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.FrontendDownloadProgressStep
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptCancel
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.PromptResponse as RemDevPromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer as SshPromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptCancel as SshPromptCancel
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError as SshPromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent as SshPromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest as SshPromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadException
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadStep

/**
 * Keeps the prompt id as is and converts only the nested answer, using the private
 * PromptAnswer.toSsh below.
 */
internal fun RemDevPromptResponse.toSsh(): PromptResponse = PromptResponse(promptId, answer.toSsh())

/**
 * This when is an expression with no else branch, so it must cover every event subtype; a new SSH
 * event kind will not compile until it gets a branch here.
 */
internal fun SshPromptEvent.toRemDev(): PromptEvent = when (this) {
    is SshPromptEvent.PromptRequestEvent -> PromptEvent.PromptRequestEvent(request.toRemDev())
    is SshPromptEvent.PromptErrorEvent -> PromptEvent.PromptErrorEvent(error.toRemDev())
    is SshPromptEvent.PromptCancelEvent -> PromptEvent.PromptCancelEvent(cancel.toRemDev())
}

/**
 * Each answer kind maps to its SSH twin with the same fields; AuthAnswer carries both the chosen
 * action and the entered value.
 */
private fun PromptAnswer.toSsh(): SshPromptAnswer = when (this) {
    is PromptAnswer.AuthAnswer -> SshPromptAnswer.AuthAnswer(action, value)
    is PromptAnswer.FingerprintAnswer -> SshPromptAnswer.FingerprintAnswer(answer)
    is PromptAnswer.SshAddAnswer -> SshPromptAnswer.SshAddAnswer(answer)
}

/**
 * Arguments are positional, and the constructors do not share an order: PassphrasePrompt takes the
 * key path before the original prompt, and SshAddPrompt puts the key path before the prompt id. A
 * swapped argument can still compile when the types match.
 */
private fun SshPromptRequest.toRemDev(): PromptRequest = when (this) {
    is SshPromptRequest.PasswordPrompt -> PromptRequest.PasswordPrompt(promptId, originalPrompt, host)
    is SshPromptRequest.PassphrasePrompt -> PromptRequest.PassphrasePrompt(promptId, privateKeyPath, originalPrompt)
    is SshPromptRequest.FingerprintPrompt -> PromptRequest.FingerprintPrompt(promptId, originalPrompt, host, fingerprint)
    is SshPromptRequest.GenericPrompt -> PromptRequest.GenericPrompt(promptId, originalPrompt)
    is SshPromptRequest.SshAddPrompt -> PromptRequest.SshAddPrompt(keyPath, promptId)
}

/**
 * AuthError takes the message before the prompt id, while SshAddError has no prompt id and carries
 * the key path and error instead.
 */
private fun SshPromptError.toRemDev(): PromptError = when (this) {
    is SshPromptError.AuthError -> PromptError.AuthError(message, promptId)
    is SshPromptError.SshAddError -> PromptError.SshAddError(keyPath, error)
}

/**
 * A cancel carries nothing but the id of the prompt being withdrawn.
 */
private fun SshPromptCancel.toRemDev(): PromptCancel = PromptCancel(promptId)

/**
 * Any throwable outside the listed download exceptions, such as an IllegalStateException, becomes
 * UnexpectedError with no details. Path-based failures send the path as a string, and the others
 * send the URL. For example, an UnexpectedHttpStatusException for url u with status 404 becomes
 * UnexpectedHttpStatusError(u, 404).
 */
internal fun Throwable.toFrontendDownloadError(): FrontendDownloadErrorType = when (this) {
    is FrontendDownloadException.FileModificationException -> FrontendDownloadErrorType.FileModificationError(path.toString())
    is FrontendDownloadException.NotFoundException -> FrontendDownloadErrorType.ArtifactNotFoundError(url)
    is FrontendDownloadException.TimeoutException -> FrontendDownloadErrorType.TimeoutError(url)
    is FrontendDownloadException.UnexpectedHttpStatusException -> FrontendDownloadErrorType.UnexpectedHttpStatusError(url, statusCode)
    is FrontendDownloadException.NetworkException -> FrontendDownloadErrorType.NetworkError(url)
    is FrontendDownloadException.ArchiveExtractionException -> FrontendDownloadErrorType.ArchiveExtractionError(archivePath.toString())
    is FrontendDownloadException.ArchiveVerificationException -> FrontendDownloadErrorType.ArchiveVerificationError(archivePath.toString())
    is FrontendDownloadException.UnsupportedArchiveFormatException -> FrontendDownloadErrorType.UnsupportedArchiveFormatError(archivePath.toString())
    is FrontendDownloadException.ManifestGenerationException -> FrontendDownloadErrorType.ManifestGenerationError(path.toString())
    else -> FrontendDownloadErrorType.UnexpectedError
}

/**
 * This enum mapping has no else branch, so each new FrontendDownloadStep constant needs a matching
 * progress step here before the code compiles.
 */
internal fun FrontendDownloadStep.toFrontendDownloadProgressStep(): FrontendDownloadProgressStep = when (this) {
    FrontendDownloadStep.CHECKING_EXISTING_INSTALLATION -> FrontendDownloadProgressStep.CheckingExistingInstallationStep
    FrontendDownloadStep.DOWNLOADING_ARCHIVE -> FrontendDownloadProgressStep.DownloadingArchiveStep
    FrontendDownloadStep.VERIFYING_ARCHIVE -> FrontendDownloadProgressStep.VerifyingArchiveStep
    FrontendDownloadStep.EXTRACTING_ARCHIVE -> FrontendDownloadProgressStep.ExtractingArchiveStep
}
