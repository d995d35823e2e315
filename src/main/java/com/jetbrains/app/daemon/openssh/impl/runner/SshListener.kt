/*
 * Hooks called around ssh-add and ssh runs and on ssh-add askpass requests; each method defaults
 * to a no-op.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

interface SshListener {
  suspend fun beforeSshAdd(context: SshAddContext) {}
  suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {}
  suspend fun beforeSsh(context: SshContext) {}
  suspend fun afterSsh(context: SshContext) {}
  suspend fun onSshAddAskpassRequest(context: SshAddContext) {}
}
