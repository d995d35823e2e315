/*
 * Supplies the module-internal logger used by the credentials startup activity.
 */
@file:JvmName("AuthProviderStartupActivityKt")

package com.jetbrains.app.daemon.endpoints.remDev.server.agent

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val LOG = Logger.tag("AuthProviderStartupActivity")
