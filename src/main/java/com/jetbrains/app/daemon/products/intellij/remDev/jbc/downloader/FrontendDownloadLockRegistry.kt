package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 下载锁注册表。
 *
 * - 不同 key 之间互不阻塞（每个 key 独立 Mutex）；
 * - 同一 key 的请求排队等待。
 */
internal class FrontendDownloadLockRegistry {
  private class RefCountedMutex {
    val mutex = Mutex()
    var references: Int = 0
  }

  private val locks = ConcurrentHashMap<String, RefCountedMutex>()

  suspend fun <T> withLock(key: String, action: suspend () -> T): T {
    val lock = locks.compute(key) { _, existing ->
      (existing ?: RefCountedMutex()).also { it.references++ }
    }!!

    try {
      return lock.mutex.withLock { action() }
    }
    finally {
      // 最后一个使用者释放后移除条目
      locks.compute(key) { _, existing ->
        if (existing == null) return@compute null
        existing.references--
        if (existing.references == 0) null else existing
      }
    }
  }
}
