package com.jetbrains.app.daemon.logger

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.LogOutput
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE

/**
 * Runs [block] with the log going to `<logName>.log` under [DaemonPaths.logDirectory] (appended),
 * and to stderr too unless [fileOnly].
 */
fun <T> withLogger(logName: String, fileOnly: Boolean = false, block: () -> T): T {
  val file = DaemonPaths.logDirectory.resolve("$logName.log")
  Files.createDirectories(file.parent)
  return Files.newBufferedWriter(file, CREATE, APPEND).use { writer ->
    val toFile: (String) -> Unit = { line ->
      synchronized(writer) {
        writer.write(line)
        writer.newLine()
        writer.flush()
      }
    }
    LogOutput.withTargets(if (fileOnly) listOf(toFile) else listOf(toFile, System.err::println), block)
  }
}
