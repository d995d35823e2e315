/*
 * Single-method check of whether privacy protection denies access to a key path; NO_OP reports no
 * path as denied.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import java.nio.file.Path

fun interface SshKeyAccessProbe {
    fun isDeniedByPrivacyProtection(path: Path): Boolean

    companion object {
        val NO_OP: SshKeyAccessProbe = SshKeyAccessProbe { false }
    }
}
