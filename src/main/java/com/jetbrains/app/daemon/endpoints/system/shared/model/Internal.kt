package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** `GET /status`: the daemon process that answers. */
@Serializable
class DaemonStatus(val pid: Long, val version: String, val processToken: String?)

/** `POST /internal/handleUri`: a `jetbrains://` URI the OS handed to `jetbrainsd handleUri`. */
@Serializable
class HandleUriRequest(val uri: String)

/** `POST /internal/sshAskpass`: a prompt that ssh shows through `jetbrainsd sshAskpass`. */
@Serializable
class SshAskpassRequest(val sessionId: String, val prompt: String)
