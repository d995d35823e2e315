/*
 * The host kind a deploy targets; with Auto, the session probes the host.
 */
package com.jetbrains.app.daemon.ssh.deploy

enum class DeploymentTarget {
  Windows,
  NotWindows,
  Auto;
}
