/*
 * Turns `key value` lines into a map from lowercased key to all of that key's values in input
 * order, then reads three options from that map; lines without a space are logged and dropped.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("daemon-ssh")

class SshConfigParser(sshConfig: List<String>) {
  companion object

  private val parsedConfig = sshConfig
    .mapNotNull { getKeyValue(it) }
    .groupBy { it.first }
    .mapValues { (_, values) -> values.map { it.second } }

  val identityAgent: String?
    get() = parsedConfig["identityagent"]?.firstOrNull()

  val identityFiles: List<String>
    get() = parsedConfig.getOrDefault("identityfile", emptyList())

  // Only the first value is used; a value that is not a number, such as `10s`, yields null.
  val connectTimeout: Int?
    get() = parsedConfig["connecttimeout"]?.firstOrNull()?.toIntOrNull()

  private fun getKeyValue(line: String): Pair<String, String>? {
    // With limit 2 only the first space splits, so `IdentityFile /a b` gives the value `/a b`.
    val split = line.split(" " , limit = 2)
    if (split.size != 2) {
      LOG.debug("Skipping ssh config line '$line' because it's invalid")
      return null
    }
    val (key, value) = split
    return key.lowercase() to value.unquoteArgument()
  }

  /**
   * Removes quotes around the argument.
   *
   * Example: `"/tmp/path/to/value"` -> `/tmp/path/to/value`
   */
  private fun String.unquoteArgument(): String =
    when {
      startsWith("\"") && endsWith("\"") -> substring(1, length - 1)
      else -> this // no quotes around the argument
    }
}
