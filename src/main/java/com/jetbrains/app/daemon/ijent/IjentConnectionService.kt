package com.jetbrains.app.daemon.ijent

import kotlinx.coroutines.CoroutineScope

/** The daemon's ijent connections, kept in [coroutineScope]. Nothing asks it for one, so it has no members. */
class IjentConnectionService(private val coroutineScope: CoroutineScope)
