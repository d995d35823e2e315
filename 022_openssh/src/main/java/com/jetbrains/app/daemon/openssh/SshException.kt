package com.jetbrains.app.daemon.openssh

@Suppress("JBPlatformTestCode")
sealed class SshException(message: String) : Exception(message)
