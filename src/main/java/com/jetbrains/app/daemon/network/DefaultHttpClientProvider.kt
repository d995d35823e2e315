package com.jetbrains.app.daemon.network

import com.jetbrains.app.daemon.info.USER_AGENT_MONIKER
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.UserAgent

/** One shared client for the daemon's lifetime; callers derive their own with `config { }`. */
class DefaultHttpClientProvider : HttpClientProvider {
  private val client by lazy {
    HttpClient(OkHttp) {
      install(UserAgent) { agent = USER_AGENT_MONIKER }
    }
  }

  override fun httpClient(): HttpClient = client
}
