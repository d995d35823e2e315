package com.jetbrains.app.daemon.shared.impl

internal data class RetriedValue<T> constructor(val value: T, private val attempts: Int)
