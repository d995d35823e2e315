/*
 * Abstracts extracting the daemon into a target path as a suspending operation.
 */
package com.jetbrains.app.daemon.client

import java.nio.file.Path

public interface DaemonExtractor {
    public suspend fun extractTo(path: Path)
}
