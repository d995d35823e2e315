/*
 * Exception signalling that no OpenSSH client executable could be found.
 */
package com.jetbrains.app.daemon.openssh

class SshExecutableMissingException : SshException("Failed to find OpenSSH client executable", null)
