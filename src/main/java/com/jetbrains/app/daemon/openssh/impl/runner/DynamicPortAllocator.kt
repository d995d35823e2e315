/*
 * Declares a suspending source of local ports taken from a given range, where each returned Port
 * exposes its number and a suspending release.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.network.PortRange
import java.net.InetAddress

interface DynamicPortAllocator {
    suspend fun getNextAvailable(
        localAddress: InetAddress,
        portRange: PortRange
    ): Port

    interface Port {
        val port: Int
        suspend fun release()
    }
}
