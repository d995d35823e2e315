/*
 * Exception reporting a path that isn't a valid OpenSSH client.
 */
package com.jetbrains.app.daemon.openssh

class SshExecutableException(val path: String) : SshException("The path '$path' doesn't point a valid OpenSSH client", null)
