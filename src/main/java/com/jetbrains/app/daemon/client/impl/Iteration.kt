/*
 * Holds an iteration number and start mark, with a new random id per instance.
 */
package com.jetbrains.app.daemon.client.impl

import kotlin.time.ComparableTimeMark
import kotlin.uuid.Uuid

class Iteration(val number: Int, val startedAt: ComparableTimeMark) {
  val id: Uuid = Uuid.random()
}
