package com.jetbrains.app.daemon.entry.main

import java.util.concurrent.CancellationException

/**
 * Cancellation exception carrying the reason for shutting down the daemon.
 */
internal class ShutdownException(reason: String) : CancellationException(reason)
