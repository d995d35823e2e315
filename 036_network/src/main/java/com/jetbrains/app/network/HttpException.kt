package com.jetbrains.app.network

/** An HTTP request that failed: no answer, or an answer with an error status. */
open class HttpException(message: String, cause: Throwable? = null) : Exception(message, cause)
