@file:JvmName("DaemonIntellijApiServerImplKt")

package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val LOG = Logger.tag("DaemonIntellijApiServer")
