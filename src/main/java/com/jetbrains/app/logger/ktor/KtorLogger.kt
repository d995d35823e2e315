package com.jetbrains.app.logger.ktor

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info

/** Hands the Ktor client's Logging plugin output to a [Logger]. */
class KtorLogger(private val logger: Logger) : io.ktor.client.plugins.logging.Logger {
  override fun log(message: String) = logger.info(message)
}
