/*
 * Forwards each call unchanged to the Logger extensions, so level filtering and output stay in
 * LogOutput.write.
 */
package com.jetbrains.app.logger

// The function forms of the logging calls: info(LOG, msg) is LOG.info(msg).
fun trace(logger: Logger, message: String, t: Throwable? = null) = logger.trace(message, t)
fun debug(logger: Logger, message: String, t: Throwable? = null) = logger.debug(message, t)
fun info(logger: Logger, message: String, t: Throwable? = null) = logger.info(message, t)
fun warn(logger: Logger, message: String, t: Throwable? = null) = logger.warn(message, t)
fun error(logger: Logger, message: String, t: Throwable? = null) = logger.error(message, t)
/**
 * Logs only the throwable: the line shows its toString and stack trace.
 */
fun error(logger: Logger, t: Throwable) = logger.error(t)
