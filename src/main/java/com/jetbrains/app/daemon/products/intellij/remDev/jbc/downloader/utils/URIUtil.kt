/*
 * Each function rebuilds the URI through the seven-argument constructor, replacing one component
 * and copying the others. A null argument leaves that component out.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils

import java.net.URI

fun URI.withFragment(newFragment: String?): URI {
  return URI(scheme, userInfo, host, port, path, query, newFragment)
}

fun URI.withQuery(newQuery: String?): URI {
  return URI(scheme, userInfo, host, port, path, newQuery, fragment)
}

fun URI.withPath(newPath: String?): URI {
  return URI(scheme, userInfo, host, port, newPath, query, fragment)
}
