/*
 * Groups deploy exception types; only NotSupported carries a message, and the others leave it
 * unset.
 */
package com.jetbrains.app.daemon.agent.deploy

object DeployExceptions {
  class PowershellCoreNotSupported : Exception()

  class UploadError : Exception()

  class NotSupported(message: String) : Exception(message)
}
