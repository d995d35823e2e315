/*
 * Sealed base for this package's ssh exceptions, with an optional cause.
 */
package com.jetbrains.app.daemon.openssh

@Suppress("JBPlatformTestCode")
sealed class SshException(message: String, cause: Throwable? = null) : Exception(message) {
  init {
    // Skipping null leaves the cause unset, so a subclass can still call initCause once.
    if (cause != null) initCause(cause)
  }
}
