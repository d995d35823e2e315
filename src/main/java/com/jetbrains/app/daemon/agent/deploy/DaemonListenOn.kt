/*
 * Models where a daemon listens as a sealed set of tcp, udp or uds endpoints.
 * kotlinx.serialization encodes them polymorphically, tagging each subclass with its @SerialName
 * value.
 */
package com.jetbrains.app.daemon.agent.deploy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class DaemonListenOn {
    abstract val presentableAddress: String

    @Serializable
    @SerialName("tcp")
    data class Tcp(val address: String, val port: Int) : DaemonListenOn() {
        override val presentableAddress: String
            get() = "tcp://$address:$port"
    }

    @Serializable
    @SerialName("udp")
    data class Udp(val address: String, val port: Int) : DaemonListenOn() {
        override val presentableAddress: String
            get() = "udp://$address:$port"
    }

    @Serializable
    @SerialName("uds")
    data class Uds(val path: String) : DaemonListenOn() {
        override val presentableAddress: String
            get() = "uds://$path"
    }
}
