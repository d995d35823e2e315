package com.jetbrains.app.daemon.os.process.token

import kotlin.jvm.optionals.getOrNull

val currentPid: Long = ProcessHandle.current().pid()

val currentProcessToken: String? by lazy { processTokenSafe(currentPid) }

/**
 * Tells a process apart from a later one that reuses its [pid]: its start time as the OS reports it,
 * the same for every reader. Null when the process is gone or the OS does not tell.
 */
fun processTokenSafe(pid: Long): String? = try {
  ProcessHandle.of(pid).getOrNull()?.info()?.startInstant()?.getOrNull()?.toEpochMilli()?.let { "$pid-$it" }
} catch (_: Throwable) {
  null
}
