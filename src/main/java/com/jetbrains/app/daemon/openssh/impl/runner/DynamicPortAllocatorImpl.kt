/*
 * Implements the allocator by delegating to AvailablePortFinder and wrapping its result, so
 * callers only ever see the DynamicPortAllocator.Port interface.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.network.AvailablePortFinder
import com.jetbrains.app.network.PortRange
import java.net.InetAddress

class DynamicPortAllocatorImpl : DynamicPortAllocator {
    override suspend fun getNextAvailable(
        localAddress: InetAddress,
        portRange: PortRange
    ): DynamicPortAllocator.Port {
        // Address and range pass through unchanged, and no exception is caught here, so a failure
        // from the finder propagates to the caller.
        val port = AvailablePortFinder.getNextAvailable(localAddress, portRange)
        return PortImpl(port)
    }

    class PortImpl(
        private val availablePortFinderPort: AvailablePortFinder.Port
    ) : DynamicPortAllocator.Port {
        override suspend fun release() {
            availablePortFinderPort.release()
        }

        /**
         * The number is read from the wrapped finder port on each access rather than cached.
         */
        override val port: Int
            get() = availablePortFinderPort.port

    }
}
