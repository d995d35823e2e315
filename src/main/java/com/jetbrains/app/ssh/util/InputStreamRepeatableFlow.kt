package com.jetbrains.app.ssh.util

import java.io.InputStream
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Reads the lines of [inputStream] in [scope] from the start, and keeps them:
 * every collector of [flow] gets all the lines from the first one, and completes when the stream ends.
 */
class InputStreamRepeatableFlow(scope: CoroutineScope, name: String, inputStream: InputStream) {
  private class State(val count: Int, val finished: Boolean)

  private val lines = ArrayList<String>()
  private val state = MutableStateFlow(State(0, false))

  init {
    scope.launch(Dispatchers.IO + CoroutineName(name)) {
      try {
        inputStream.bufferedReader().use { reader ->
          while (true) {
            val line = reader.readLine() ?: break
            val count = synchronized(lines) {
              lines.add(line)
              lines.size
            }
            state.value = State(count, false)
          }
        }
      }
      catch (_: Exception) {
        // the stream was closed: what was read so far stays
      }
      finally {
        state.value = State(synchronized(lines) { lines.size }, true)
      }
    }
  }

  val flow: Flow<String> = flow {
    var next = 0
    while (true) {
      val current = state.first { it.count > next || it.finished }
      while (next < current.count) {
        emit(synchronized(lines) { lines[next] })
        next++
      }
      if (current.finished) break
    }
  }
}
