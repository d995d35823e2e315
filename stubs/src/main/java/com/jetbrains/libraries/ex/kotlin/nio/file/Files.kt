// Stand-in for the unpublished com.jetbrains.libraries.ex helper library: only the members this project calls.
package com.jetbrains.libraries.ex.kotlin.nio.file

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Moves this file over [target] in one step, replacing it. */
fun Path.atomicMoveTo(target: Path) {
  Files.move(this, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
