package com.jetbrains.app.os

/** The operating systems the daemon runs on; [current] is this machine's. */
enum class Os {
  Linux, Mac, Windows;

  fun isWindows(): Boolean = this == Windows

  companion object {
    val current: Os by lazy {
      val name = System.getProperty("os.name").lowercase()
      when {
        name.startsWith("windows") -> Windows
        name.startsWith("mac") || name.startsWith("darwin") -> Mac
        else -> Linux
      }
    }

    val isMac: Boolean get() = current == Mac
    val isWindows: Boolean get() = current == Windows
  }
}

/** CPU architectures; [isArm64] tells whether this machine's is ARM64. */
enum class CpuArch {
  X86_64, ARM64;

  companion object {
    val current: CpuArch by lazy {
      when (System.getProperty("os.arch").lowercase()) {
        "aarch64", "arm64" -> ARM64
        else -> X86_64
      }
    }

    val isArm64: Boolean get() = current == ARM64
  }
}
