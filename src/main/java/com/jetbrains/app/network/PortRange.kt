package com.jetbrains.app.network

/** An inclusive range of TCP ports. */
data class PortRange(val start: Int, val end: Int)
