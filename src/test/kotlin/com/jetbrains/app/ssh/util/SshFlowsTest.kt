/*
 * Checks that every collector of an InputStreamRepeatableFlow or FinishMarkedSharedFlow gets all
 * values from the start. The collector ends when the source ends, even if it starts collecting
 * after values were read or after the end.
 */
package com.jetbrains.app.ssh.util

import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class SshFlowsTest {
  @Test
  fun `every collector of a stream gets all its lines, also after they were read`() = runBlocking {
    val output = PipedOutputStream()
    val lines = InputStreamRepeatableFlow(GlobalScope, "test", PipedInputStream(output))
    // UNDISPATCHED subscribes this collector right away, before anything is written.
    val early = async(start = CoroutineStart.UNDISPATCHED) { lines.flow.toList() }
    output.write("one\ntwo\n".toByteArray())
    // first takes one line and stops collecting, without ending the stream for the other
    // collectors.
    assertEquals("one", lines.flow.first())
    output.write("three\n".toByteArray())
    // Closing the pipe ends the stream, so the pending toList returns.
    output.close()
    assertEquals(listOf("one", "two", "three"), early.await())
    // A collector arriving after the end still replays all three lines.
    assertEquals(listOf("one", "two", "three"), lines.flow.toList())
  }

  @Test
  fun `collectors of a finish-marked flow end at the finish, also when they come late`() = runBlocking {
    val events = FinishMarkedSharedFlow<Int>(20)
    val early = async(start = CoroutineStart.UNDISPATCHED) { events.flow.toList() }
    events.onNext(1)
    events.onNext(2)
    events.onFinish()
    assertEquals(listOf(1, 2), early.await())
    // After onFinish, a new collector replays 1 and 2 and then ends.
    assertEquals(listOf(1, 2), events.flow.toList())
  }
}
