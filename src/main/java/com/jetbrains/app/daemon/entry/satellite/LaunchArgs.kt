/*
 * Turns launcher arguments into LaunchArgs by reading them as flag/value pairs, with
 * --require-version as the only flag accepted. An unknown flag, a missing value or an unparsable
 * version logs an error and makes parse return null. An empty array yields LaunchArgs with
 * requiredVersion null.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.tool.version.Version

data class LaunchArgs(
    val requiredVersion: Version?
) {
    companion object {
        private val LOG = Logger.tag("LaunchArgs")

        fun parse(args: Array<String>): LaunchArgs? {
            var requiredVersion: Version? = null

            // Only even indices are visited as flags; for ["--require-version", "1.2"] that is
            // index 0 alone.
            val pairs = args.indices.step(2)
            for (i in pairs) {
                when (args[i]) {
                    "--require-version" -> {
                        val requiredVersionArgIndex = i+1
                        // An odd-length array such as ["--require-version"] ends here with null.
                        if (requiredVersionArgIndex >= args.size) {
                            LOG.error("--require-version requires an argument")
                            return null
                        }
                        val versionString = args[requiredVersionArgIndex]
                        val version = Version.parseOrNull(versionString) ?: run {
                            LOG.error("Invalid version format: $versionString")
                            return null
                        }
                        // A repeated flag overwrites the earlier value, so the last one wins.
                        requiredVersion = version
                    }
                    else -> {
                        LOG.error("Unknown argument: ${args[i]}")
                        return null
                    }
                }
            }


            return LaunchArgs(
                requiredVersion = requiredVersion
            )
        }

    }
}
