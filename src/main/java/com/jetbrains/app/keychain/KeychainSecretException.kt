/*
 * Reports a failed keychain operation with a message and its cause.
 */
package com.jetbrains.app.keychain

class KeychainSecretException(message: String, cause: Throwable?) : Exception(message, cause)
