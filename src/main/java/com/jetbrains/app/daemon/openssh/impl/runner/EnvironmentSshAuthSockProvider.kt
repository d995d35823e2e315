/*
 * Supplies the SSH agent socket path from the SSH_AUTH_SOCK environment variable, or null when it
 * is unset.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

class EnvironmentSshAuthSockProvider : SshAuthSockProvider {
    override fun get(): String? = System.getenv("SSH_AUTH_SOCK")
}
