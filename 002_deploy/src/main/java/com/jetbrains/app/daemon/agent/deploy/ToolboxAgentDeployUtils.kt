package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os

internal fun Os.urlKey() : String = when(this) {
  Os.Linux -> "linux"
  Os.Mac -> "macos"
  Os.Windows -> "windows"
}

internal fun CpuArch.urlKey() : String = when(this) {
  CpuArch.X86_64 -> "x86_64"
  CpuArch.ARM64 -> "aarch64"
}
