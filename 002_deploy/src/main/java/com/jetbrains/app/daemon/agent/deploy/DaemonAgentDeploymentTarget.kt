package com.jetbrains.app.daemon.agent.deploy

enum class DaemonAgentDeploymentTarget {
  Windows,
  NotWindows,
  Auto;
}
