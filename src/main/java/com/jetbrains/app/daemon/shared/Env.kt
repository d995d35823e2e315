/*
 * Decides once, when first loaded, whether snapshot mode is active.
 */
package com.jetbrains.app.daemon.shared

/**
 * Only the variable's presence matters; its value is never read.
 */
val isSnapshotEnvironment: Boolean = System.getenv("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH") != null
