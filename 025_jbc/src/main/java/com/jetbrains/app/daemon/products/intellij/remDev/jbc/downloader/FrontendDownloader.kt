package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

val LOG = Logger.tag("FrontendDownloader")
