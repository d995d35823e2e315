/*
 * Lengthens a duration by a random 0 to 25 percent, so 10s becomes 10s up to but not including
 * 12.5s.
 */
package com.jetbrains.app.daemon.shared.updates

import kotlin.random.Random
import kotlin.time.Duration

fun Duration.withJitter(random: Random = Random.Default): Duration =
    this * (1.0 + random.nextDouble(from = 0.0, until = 0.25))
