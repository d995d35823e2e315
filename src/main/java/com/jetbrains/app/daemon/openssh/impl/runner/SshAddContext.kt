package com.jetbrains.app.daemon.openssh.impl.runner

/**
 * A handle for an in-progress `ssh-add` operation that allows cancellation.
 */
interface SshAddContext {
  val id: String

  /** The key path this context is associated with. */
  val keyPath: String

  val environment: MutableMap<String, String>

  /** Cancels the `ssh-add` operation. */
  fun cancel()
}
