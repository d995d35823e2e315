package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.network.HttpException

/*
* It is invoked from the [DaemonClientUpdateCheckReporter].
* */
public interface DaemonClientUpdateChecker {
  @Throws(HttpException::class)
  public suspend fun checkForUpdates(reasons: String, reasonsCount: Int, lastExitCode: Int?): UpdateCheckResponse

  /**
   * When `true`, the updates check against the default update host is skipped.
   */
  public val isApplicationSnapshot: Boolean
    get() = false
}
