/*
 * Cancellation signal for an idle shutdown, which innerMain maps to IDLE_EXIT.
 */
package com.jetbrains.app.daemon.entry.main

import java.util.concurrent.CancellationException

class GracefulIdleExitException : CancellationException()
