package com.jetbrains.app.network

import java.io.IOException

/** An HTTP request that failed: no answer, or an answer with an error status. */
open class HttpException(message: String?, cause: Throwable? = null) : IOException(message, cause)
