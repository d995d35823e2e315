package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils

import java.security.MessageDigest

import kotlin.LazyThreadSafetyMode

private val sha256 = lazy(LazyThreadSafetyMode.PUBLICATION) { MessageDigest.getInstance("SHA-256") }

fun ByteArray.sha256Hex(): String {
  // the shared digest is cloned so that callers never share its internal state
  return (sha256.value.clone() as MessageDigest).digest(this).joinToString("") { "%02x".format(it) }
}
