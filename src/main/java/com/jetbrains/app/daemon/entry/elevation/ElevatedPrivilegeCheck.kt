package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.os.Os
import com.sun.jna.platform.unix.LibC
import com.sun.jna.platform.win32.Advapi32Util

object ElevatedPrivilegeCheck {
  /** False for root (real or effective) on Linux and macOS, and for an elevated process on Windows. */
  fun isSafeToRunWithCurrentPrivileges(): Boolean = !isElevated()

  internal fun isElevated(): Boolean = when (Os.current) {
    Os.Windows -> Advapi32Util.isCurrentProcessElevated()
    Os.Linux, Os.Mac -> LibC.INSTANCE.getuid() == 0 || LibC.INSTANCE.geteuid() == 0
  }
}
