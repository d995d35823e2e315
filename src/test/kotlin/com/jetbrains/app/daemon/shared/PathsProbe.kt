package com.jetbrains.app.daemon.shared

/** Run in a child JVM by the tests with a chosen environment: prints what DaemonPaths and DaemonSocket compute. */
fun main() {
  val socket = runCatching { DaemonSocket.socketPath }.getOrElse { "ERROR: ${it.message}" }
  println("bundles=${DaemonPaths.bundlesDirectory}")
  println("data=${DaemonPaths.dataDirectory}")
  println("logs=${DaemonPaths.logDirectory}")
  println("cache=${DaemonPaths.cacheDirectory}")
  println("socket=$socket")
}

/** Starts [main] with only [env] as the environment and `user.home` set to [home]; returns its printed values. */
internal fun probePaths(env: Map<String, String>, home: String = "/home/probe"): Map<String, String> {
  val java = "${System.getProperty("java.home")}/bin/java"
  val builder = ProcessBuilder(java, "-Duser.home=$home", "-Duser.name=probe", "-cp", System.getProperty("java.class.path"),
                               "com.jetbrains.app.daemon.shared.PathsProbeKt")
  builder.environment().clear()
  builder.environment().putAll(env)
  builder.redirectErrorStream(true)
  val process = builder.start()
  val output = process.inputStream.bufferedReader().readText()
  check(process.waitFor() == 0) { output }
  return output.lines().filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
}
