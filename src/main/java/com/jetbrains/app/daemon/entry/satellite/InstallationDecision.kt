/*
 * Outcome of an install check: Install or Skip, each with a reason.
 */
package com.jetbrains.app.daemon.entry.satellite

sealed interface InstallationDecision {
    data class Install(val reason: String) : InstallationDecision
    data class Skip(val reason: String) : InstallationDecision
}
