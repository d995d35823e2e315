package com.jetbrains.app.ssh.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile

/**
 * A shared flow whose collectors complete once [onFinish] is called.
 * The last [replay] values (and the finish mark) are replayed to late collectors.
 */
class FinishMarkedSharedFlow<T>(replay: Int) {
  private class Item<T>(val value: T?, val isFinish: Boolean)

  private val shared = MutableSharedFlow<Item<T>>(replay = replay + 1)

  val flow: Flow<T> = shared.takeWhile { !it.isFinish }.map {
    @Suppress("UNCHECKED_CAST")
    it.value as T
  }

  suspend fun onNext(value: T) {
    shared.emit(Item(value, false))
  }

  suspend fun onFinish() {
    shared.emit(Item(null, true))
  }
}
