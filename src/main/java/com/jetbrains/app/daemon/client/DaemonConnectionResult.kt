/*
 * Models the outcome of one attempt to launch and reach the daemon. Success carries the running
 * process info. Every other case is a Retry variant: the launcher ran but the status check failed,
 * the launch exited with a non-zero code, or a throwable was caught. Each toString prints a short
 * descriptor instead of the full data.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput

sealed interface DaemonConnectionResult {
    data class Success(val launchResult: DaemonLaunchResult, val processInfo: DaemonProcessInfo) : DaemonConnectionResult {
        val version get() = processInfo.version

        override fun toString(): String {
            return "Success($version)"
        }
    }

    /**
     * Groups every non-success outcome, so a when over DaemonConnectionResult only needs to handle
     * Success and Retry.
     */
    sealed interface Retry : DaemonConnectionResult

    data class Unresponsive(val launchResult: DaemonLaunchResult, val launcherOutput: DaemonLauncherOutput, val statusCheck: StatusCheck.Failed) : Retry {
        val version get() = launcherOutput.version

        val descriptor: String
            get() = "Unresponsive(${statusCheck.reason}, $version)"

        override fun toString(): String {
            return descriptor
        }
    }

    data class NonZeroExitCode(val bestEffortDaemonVersion: String?, val launchResult: DaemonLaunchResult) : Retry {
        /**
         * Construction throws IllegalArgumentException when the exit code equals
         * DaemonExitCode.SUCCESS, so this case never wraps a successful launch.
         */
        init {
            val exitCode = launchResult.exitCode
            require(exitCode != DaemonExitCode.SUCCESS) { "Exit code must not be 0: $exitCode" }
        }

        val descriptor: String
            get() = "NonZeroExitCode(${launchResult.exitCode}, $bestEffortDaemonVersion)"

        override fun toString(): String {
            return descriptor
        }
    }

    data class Failure(val bestEffortDaemonVersion: String?, val throwable: Throwable) : Retry {
        /**
         * Only the exception's class name appears, not its message or stack trace, which keeps the
         * descriptor short.
         */
        val descriptor: String
            get() = "Failure(${throwable::class.java.name}, $bestEffortDaemonVersion)"

        override fun toString(): String {
            return descriptor
        }
    }
}
