/*
 * Pairs a retried result with its 1-based attempt count, which stays private.
 */
package com.jetbrains.app.daemon.shared.impl

internal data class RetriedValue<T>(val value: T, private val attempts: Int)
