package com.jetbrains.app.logger

import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

/**
 * A named logger. The companion is the root logger; [tag] makes a child.
 * Lines go to [LogOutput] (stderr unless a log file is set up).
 */
open class Logger(val name: String) {
  companion object : Logger("")
}

enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }

/** An error that is logged as such, marked whether it should be reported further. */
class LoggedError(message: String, val shouldReport: Boolean = false) : Exception(message)

/** Where log lines go: stderr until [withTargets] points them elsewhere. */
object LogOutput {
  @Volatile
  var minLevel: LogLevel = LogLevel.DEBUG

  @Volatile
  private var targets: List<(String) -> Unit> = listOf(System.err::println)

  fun <T> withTargets(newTargets: List<(String) -> Unit>, block: () -> T): T {
    val old = targets
    targets = newTargets
    try {
      return block()
    } finally {
      targets = old
    }
  }

  fun write(logger: Logger, level: LogLevel, message: String?, t: Throwable?) {
    if (level < minLevel) return
    val line = buildString {
      append(Instant.now()).append(' ').append(level.name.padEnd(5)).append(" [").append(Thread.currentThread().name).append("] ")
      if (logger.name.isNotEmpty()) append(logger.name).append(" - ")
      append(message ?: t?.toString() ?: "")
      if (t != null) append('\n').append(StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString().trimEnd())
    }
    for (target in targets) target(line)
  }
}

fun Logger.tag(name: String): Logger = Logger(if (this.name.isEmpty()) name else "${this.name}/$name")

fun Logger.trace(message: String, t: Throwable? = null) = LogOutput.write(this, LogLevel.TRACE, message, t)
fun Logger.debug(message: String, t: Throwable? = null) = LogOutput.write(this, LogLevel.DEBUG, message, t)
fun Logger.info(message: String, t: Throwable? = null) = LogOutput.write(this, LogLevel.INFO, message, t)
fun Logger.warn(message: String, t: Throwable? = null) = LogOutput.write(this, LogLevel.WARN, message, t)
fun Logger.error(message: String, t: Throwable? = null) = LogOutput.write(this, LogLevel.ERROR, message, t)
fun Logger.error(t: Throwable) = LogOutput.write(this, LogLevel.ERROR, null, t)

inline fun Logger.debug(message: () -> String) {
  if (LogOutput.minLevel <= LogLevel.DEBUG) debug(message())
}
