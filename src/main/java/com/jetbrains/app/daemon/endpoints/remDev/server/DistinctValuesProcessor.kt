package com.jetbrains.app.daemon.endpoints.remDev.server

/**
 * Applies [action] to each value only when it differs from the previously seen one.
 */
internal class DistinctValuesProcessor<T>(private val action: suspend (T) -> Unit) {

    private var initialized = false
    private var lastValue: T? = null

    suspend fun process(value: T) {
        if (!initialized || value != lastValue) {
            initialized = true
            lastValue = value
            action(value)
        }
    }
}
