/*
 * Sets up and tears down askpass logging around each SSH run. Before ssh starts, an empty log file
 * is created under the cache directory and the session is pre-registered. The file path goes to
 * the process through TB_ASKPASS_LOG and is recorded under the context id. After ssh, the session
 * is deregistered and closed, the log is written at debug level and deleted, and the entry is
 * dropped. For each context id, afterSsh must follow a beforeSsh.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.impl.runner.SshContext
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private val LOG = Logger.tag("ssh-askpass")

private val notLetterAndNumberRegex = Regex("[^a-zA-Z0-9]")

/**
 * Replaces each character outside ASCII letters and digits with an underscore, so a string form
 * such as "user@host:22" becomes "user_host_22".
 */
private fun SshConnectionId.normalized() : String {
    return notLetterAndNumberRegex.replace(this.toString(), "_")
}

/**
 * Builds cacheLocation/askpass_log/askpass_log_<normalized id>_<sessionUuid>; the session uuid
 * itself is not normalized. Files.createFile throws if the file already exists.
 */
fun createAskpassLogFile(cacheLocation: Path, id: SshConnectionId, sessionUuid: String): Path {
    val askpassLogDir = cacheLocation.resolve("askpass_log")
    val askpassLogName = "askpass_log_" + id.normalized() + "_" + sessionUuid
    val fileName = askpassLogDir.resolve(askpassLogName)
    Files.createDirectories(askpassLogDir)
    val path = askpassLogDir.resolve(fileName)
    Files.createFile(path)
    return fileName
}

class ToolboxSshListenerImpl(
    private val id: SshConnectionId,
    private val authenticationManager: SshAuthenticationManager,
    private val cacheLocation: Path,
) : SshListener {

    /**
     * MutableStateFlow.update retries its compare-and-set, so concurrent runs on different
     * contexts do not lose each other's entries.
     */
    private val logFiles = MutableStateFlow<Map<String, Path>>(emptyMap())

    override suspend fun beforeSsh(context: SshContext) {
        val logFile = createAskpassLogFile(
            cacheLocation,
            id,
            context.id
        )
        authenticationManager.preRegisterSession(context.id)
        context.environment.putAll(mapOf("TB_ASKPASS_LOG" to logFile.toString()))
        logFiles.update { it + (context.id to logFile) }
    }

    override suspend fun afterSsh(context: SshContext) {
        // getValue throws if no beforeSsh recorded a file for this context id.
        val logFile = logFiles.value.getValue(context.id)
        authenticationManager.deRegisterSession(context.id)
        authenticationManager.closeSession(context.id)
        // The log is read only after the ssh run has ended, so it holds everything askpass wrote.
        readLogFile(logFile)
        logFiles.update { it - context.id }
    }

    private fun readLogFile(logFile: Path) {
        // An empty log writes nothing but is still deleted below.
        val askpassLog = String(Files.readAllBytes(logFile))
        if (askpassLog.isNotEmpty()) {
            LOG.debug("Askpass log:\n$askpassLog")
        }
        Files.deleteIfExists(logFile)
    }
}
