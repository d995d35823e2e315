package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.network.PortRange

internal fun PortRange.toModel(): com.jetbrains.app.daemon.endpoints.ssh.shared.model.PortRange {
    return com.jetbrains.app.daemon.endpoints.ssh.shared.model.PortRange {
        start = this@toModel.start
        end = this@toModel.end
    }
}
