package com.jetbrains.app.daemon.network

import io.ktor.client.HttpClient

/** Hands out the daemon's HTTP client for outside requests (downloads, update checks, sign-in). */
interface HttpClientProvider {
  fun httpClient(): HttpClient
}
