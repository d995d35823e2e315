/*
 * Declares a suspending call that turns an OpenSshCommand into a running process.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

interface OpenSshRunner {
  suspend fun createProcess(command: OpenSshCommand): OpenSshProcess
}
