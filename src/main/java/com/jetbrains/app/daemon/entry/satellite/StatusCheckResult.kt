/*
 * Lists four possible check outcomes, from Ok to NoResponse.
 */
package com.jetbrains.app.daemon.entry.satellite

enum class StatusCheckResult {
  Ok,
  Error,
  Hanging,
  NoResponse,
}
