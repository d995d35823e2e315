/*
 * Serializable record of a detected SSH client: type, version, location, name.
 */
package com.jetbrains.app.daemon.openssh

import kotlinx.serialization.Serializable

@Serializable
data class SshExecutable(val type: SshExecutableType, val version: String, val location: String, val name: String)
