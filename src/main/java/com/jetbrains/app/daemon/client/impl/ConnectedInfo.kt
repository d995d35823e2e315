/*
 * Records which daemon process a connection reached and the monotonic time it connected.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonProcessInfo
import kotlin.time.ComparableTimeMark

internal class ConnectedInfo(val connectedAt: ComparableTimeMark, val connectedTo: DaemonProcessInfo)
