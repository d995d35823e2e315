package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshConnection
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Writes [localFile] to [remotePath] on the host through the standard input of a command run over
 * [sshConnection], reporting the share sent to [progressReceiver]. Fails with [SshDeployException.UploadError].
 */
suspend fun uploadFile(
  localFile: Path,
  remotePath: String,
  progressReceiver: MutableStateFlow<Float>,
  sshConnection: SshConnection,
  isWindowsHost: Boolean,
  logger: Logger,
) {
  val command = if (isWindowsHost) {
    // Encoded, the command reads the same in cmd.exe and in PowerShell as the login shell
    val script = "\$o = [IO.File]::Create('${remotePath.replace("'", "''")}'); [Console]::OpenStandardInput().CopyTo(\$o); \$o.Close()"
    arrayOf("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand",
            Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE)))
  }
  else {
    arrayOf("cat", ">", shellQuote(remotePath))
  }
  val process = sshConnection.executeCommand(command, false, false, false)
  try {
    val size = Files.size(localFile).coerceAtLeast(1)
    withContext(Dispatchers.IO) {
      Files.newInputStream(localFile).use { input ->
        val buffer = ByteArray(256 * 1024)
        var sent = 0L
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          process.consumeInput(buffer.copyOf(read))
          sent += read
          progressReceiver.value = sent.toFloat() / size
        }
      }
    }
    process.closeInput()
  }
  catch (e: IOException) {
    logger.warn("Upload of '$localFile' to '$remotePath' was cut off", e)
    process.close(true)
  }
  val exitCode = process.awaitFinished()
  if (exitCode != 0) {
    logger.warn("Upload of '$localFile' to '$remotePath' failed with exit code $exitCode, errors: ${process.awaitErrors()}")
    throw SshDeployException.UploadError()
  }
}
