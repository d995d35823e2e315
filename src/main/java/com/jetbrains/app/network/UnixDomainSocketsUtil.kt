package com.jetbrains.app.network

import com.jetbrains.app.os.Os
import java.nio.file.Path

object UnixDomainSocketsUtil {
  /** The longest socket path the OS takes: `sun_path` is 108 bytes on Linux, 104 on macOS, 108 on Windows, NUL included. */
  val maxUdsPathLength: Int
    get() = if (Os.isMac) 103 else 107

  fun isValidUdsPath(path: Path): Boolean = path.toString().toByteArray().size <= maxUdsPathLength
}
