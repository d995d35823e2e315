/*
 * Error raised when dumping ssh configuration fails.
 */
package com.jetbrains.app.daemon.openssh

class SshConfigDumpException(message: String, cause: Throwable? = null): SshException(message) {
  init {
    // The superclass is given only the message, so the cause is attached here.
    initCause(cause)
  }
}
