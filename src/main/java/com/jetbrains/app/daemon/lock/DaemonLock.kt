package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * File locks in the data directory: one daemon instance at a time, one installation at a time.
 * Each lock is held until the returned handle is closed (or the process ends).
 */
object DaemonLock {
  fun tryLock(): AutoCloseable? = tryLockFile(DaemonPaths.dataDirectory.resolve("instance.lock"))

  fun tryLockInstallation(): AutoCloseable? = tryLockFile(DaemonPaths.dataDirectory.resolve("installation.lock"))

  private fun tryLockFile(path: Path): AutoCloseable? {
    Files.createDirectories(path.parent)
    val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    val lock = try {
      channel.tryLock()
    } catch (_: OverlappingFileLockException) {
      null
    } catch (t: Throwable) {
      channel.close()
      throw t
    }
    if (lock == null) {
      channel.close()
      return null
    }
    return AutoCloseable {
      lock.release()
      channel.close()
    }
  }
}
