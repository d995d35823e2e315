/*
 * A serializable inclusive port range with a builder function of the same name.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Local ports from [start] to [end], both included. */
@Serializable
data class PortRange(
    @SerialName("start")
    val start: Int,
    @SerialName("end")
    val end: Int,
) {
    class Builder {
        /**
         * Both bounds default to 0 when the block leaves them unset, unlike the lateinit fields of
         * the other builders.
         */
        var start: Int = 0
        var end: Int = 0

        internal fun build(): PortRange = PortRange(start, end)
    }
}

fun PortRange(block: PortRange.Builder.() -> Unit): PortRange = PortRange.Builder().apply(block).build()
