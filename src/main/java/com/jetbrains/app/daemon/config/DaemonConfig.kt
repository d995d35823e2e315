package com.jetbrains.app.daemon.config

import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The daemon's static settings, read at start from `data/static_config.json`; no setting is read yet. */
@Serializable
class DaemonConfig

private val configJson = Json { ignoreUnknownKeys = true }

/** The config at [path]; the defaults when there is no file. */
fun loadJsonConfig(path: Path): DaemonConfig =
  if (path.exists()) configJson.decodeFromString(DaemonConfig.serializer(), path.readText()) else DaemonConfig()
