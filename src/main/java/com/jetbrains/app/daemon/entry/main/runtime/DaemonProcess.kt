package com.jetbrains.app.daemon.entry.main.runtime

/**
 * Represents a daemon process that comprises supplementary daemon meta-information
 * and a native OS-specific [handle].
 *
 * The class is used to represent and manage information about daemon processes in the system.
 *
 * @property info The metadata information about the daemon process, including version, process ID,
 *                process token, age, and phase.
 * @property handle The OS-specific handle associated with the daemon process.
 */
class DaemonProcess(val info: DaemonProcessInfo, val handle: ProcessHandle)
