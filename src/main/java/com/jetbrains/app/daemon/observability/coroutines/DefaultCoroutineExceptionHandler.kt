package com.jetbrains.app.daemon.observability.coroutines

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

private val LOG = Logger.tag("coroutines")

/** Logs a failure that no coroutine caught, instead of the default print to stderr. */
class DefaultCoroutineExceptionHandler :
  AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    LOG.error("Uncaught exception in $context", exception)
  }
}
