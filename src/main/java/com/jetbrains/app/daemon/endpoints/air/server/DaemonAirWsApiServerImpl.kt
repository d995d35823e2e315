/*
 * Streams the IntelliJ-based IDEs the daemon knows to a WebSocket client as Tool lists. A reactive
 * query over all IntellijIde entities yields their install directories, and each time that set
 * changes, every directory's product-info.json is read on the IO dispatcher and turned into a
 * Tool. IDEs whose file cannot be read are left out. A list is sent only when it differs from the
 * one sent before.
 */
package com.jetbrains.app.daemon.endpoints.air.server

import com.jetbrains.app.daemon.applications.intellij.INTELLIJ_TOOL_FAMILY
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.productInfoPath
import com.jetbrains.app.daemon.endpoints.air.server.ws.DaemonAirWsApiServer
import com.jetbrains.app.daemon.endpoints.air.shared.ws.Tool
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query

import kotlin.coroutines.CoroutineContext
import kotlin.io.path.Path
import kotlin.io.path.readText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val LOG = Logger.tag("DaemonAirWsApiServer")

class DaemonAirWsApiServerImpl(val context: CoroutineContext) : DaemonAirWsApiServer {

    override suspend fun tools(outgoing: SendChannel<List<Tool>>) {
        // Collection does not return while the query flow keeps emitting; a send on a closed
        // channel throws and ends it.
        withContext(context) {
            query { IntellijIde.all().map { it.installDirectory } }
                .asValuesFlow()
                .map { installDirectories -> withContext(Dispatchers.IO) { installDirectories.mapNotNull { intellijTool(it) } } }
                .distinctUntilChanged()
                .collect { outgoing.send(it) }
        }
    }

    /** The IDE as its product-info.json describes it; none when that file is missing or lacks a name or build. */
    private fun intellijTool(installDirectory: String): Tool? = try {
        // When productInfoPath gives null, info stays null, so every field below is null and this
        // IDE is skipped.
        val info = productInfoPath(Path(installDirectory))?.let { Json.parseToJsonElement(it.readText()).jsonObject }
        fun field(name: String): String? = info?.get(name)?.jsonPrimitive?.contentOrNull
        val displayName = field("name")
        val buildNumber = field("buildNumber")
        // Name and buildNumber are required; productCode and version are optional and pass through
        // as null when absent.
        if (displayName == null || buildNumber == null) null
        else Tool(INTELLIJ_TOOL_FAMILY, displayName, buildNumber, productCode = field("productCode"), displayVersion = field("version"))
    } catch (e: Exception) {
        // A failed read or parse, such as malformed JSON, a non-object root or a non-primitive
        // field, is logged and skips only this IDE.
        LOG.warn("Cannot read the product info of $installDirectory", e)
        null
    }
}
