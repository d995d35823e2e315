/*
 * Lists candidate ssh executables and names one recommended default, or null.
 */
package com.jetbrains.app.daemon.openssh

interface CommonOpenSshPathsProvider {
  fun getPaths(): List<SshExecutable>
  fun getDefaultRecommendedExecutable(): SshExecutable?
}
