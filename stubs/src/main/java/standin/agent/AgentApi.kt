/*
 * Part of the stand-in agent (see StandInAgent.kt): its REST and WebSocket API on the REST port,
 * every call authorized by `Authorization: Bearer <token>`. Paths and messages are the ones the
 * daemon's agent client (`daemon.agent.endpoints.system.client`, `.authn.client.ws`) uses; streams end with a normal close.
 */
package standin.agent

import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.TokenRefreshRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.DeleteTemporaryToolArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.DeleteTemporaryToolArchiveResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.HostOs
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.Image
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.InstalledToolsResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallFromArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolUpdateRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorStopTimeout
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolInfo
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.UpdateSettingsRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.AgentVersion
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ChannelStateModel
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.LogArchiveChunk
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.PingMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.PongMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.Project
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ProjectIcon
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SideInstallToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SystemConnectionClientMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SystemConnectionServerMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationEvent
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolState
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolStatus
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.UpdateToolRequest
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readLines
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlin.time.Duration.Companion.milliseconds

/**
 * Serves the agent's REST routes and WebSockets over the channels of agent.tools. A call with a
 * wrong Authorization header gets 401 from the Plugins interceptor, which then finishes the call.
 * Tool operations started over REST reply at once with the channel id or the ToolException's
 * error, while the WebSocket forms stream the channel's events until the first event that is not a
 * state update. Status sockets read their value 200 ms apart and send it only when it differs from
 * the last value sent. Open system connections share one list, so any client can make the others
 * drop. Log files go out as Base64 parts of 64 KiB, framed by Begin and End.
 */
private val pollDelay = 200.milliseconds

internal fun Application.agentApi(agent: StandInAgent) {
    val tools = agent.tools
    val connections = CopyOnWriteArrayList<SendChannel<SystemConnectionServerMessage>>()
    intercept(io.ktor.server.application.ApplicationCallPipeline.Plugins) {
        if (call.request.headers["Authorization"] != "Bearer ${agent.config.token}") {
            call.respond(HttpStatusCode.Unauthorized)
            finish()
        }
    }
    routing {
        get("/status") {
            val os = System.getProperty("os.name").let { if (it.startsWith("Windows")) HostOs.Windows else if (it.startsWith("Mac")) HostOs.Mac else HostOs.Linux }
            call.respondJson(StatusResponse(StatusResponse.Status.ok, os), StatusResponse.serializer())
        }
        get("/tools") {
            val infos = tools.channels.values.filter { it.buildDir.exists() }.map { ToolInfo(it.channelId, it.toolId, it.buildNumber, it.isRunning) }
            call.respondJson(InstalledToolsResponse(infos), InstalledToolsResponse.serializer())
        }
        post("/updateSettings") {
            call.receiveJson(UpdateSettingsRequest.serializer())
            call.respond(HttpStatusCode.OK)
        }
        post("/data/images/query") {
            val ids = call.receiveJson(ImagesRequest.serializer()).ids
            val images = ids.mapNotNull { id -> iconOf(tools.channels.values.filter { it.toolId == id }.map { it.buildDir }, id) }
            call.respondJson(ImagesResponse(images), ImagesResponse.serializer())
        }
        post("/tools/install") {
            val request = call.receiveJson(StartToolInstallRequest.serializer())
            call.respondToolOperation { tools.install(request.toolId, request.buildNumber, tools.buildArchive(request.toolId, request.buildNumber)) }
        }
        post("/tools/archive/install") {
            val request = call.receiveJson(StartToolInstallFromArchiveRequest.serializer())
            call.respondToolOperation { tools.install(request.toolId, "archive", Path(request.archivePath)) }
        }
        post("/tools/update") {
            val request = call.receiveJson(StartToolUpdateRequest.serializer())
            call.respondToolOperation { tools.update(request.channelId, request.buildNumber) }
        }
        post("/tools/launch") {
            val request = call.receiveJson(LaunchToolRequest.serializer())
            val response: LaunchToolResponse = try {
                LaunchToolSuccess(tools.launch(request.channelId, request.projectPath, request.launchArguments.orEmpty()).buildNumber)
            } catch (e: ToolException) {
                LaunchToolError(e.message!!, null, e.toolError)
            }
            call.respondJson(response, LaunchToolResponse.serializer())
        }
        post("/tools/stop") {
            val request = call.receiveJson(StopToolRequest.serializer())
            val response: StopToolResponse = try {
                if (tools.stop(tools.channel(request.channelId), request.force == true, request.timeoutSeconds ?: 10)) StopToolSuccess()
                else StopToolError("${request.channelId} did not stop in time", null, ToolErrorStopTimeout())
            } catch (e: ToolException) {
                StopToolError(e.message!!, null, e.toolError)
            }
            call.respondJson(response, StopToolResponse.serializer())
        }
        post("/tools/archive/cleanup") {
            val path = Path(call.receiveJson(DeleteTemporaryToolArchiveRequest.serializer()).archivePath)
            call.respondJson(DeleteTemporaryToolArchiveResponse(path.deleteIfExists()), DeleteTemporaryToolArchiveResponse.serializer())
        }
        systemWebSockets(agent, connections)
    }
}

private fun Route.systemWebSockets(agent: StandInAgent, connections: MutableList<SendChannel<SystemConnectionServerMessage>>) {
    val tools = agent.tools
    serverWebSocketInOut("/system/connection", InOutSerializers(SystemConnectionClientMessage.serializer(), SystemConnectionServerMessage.serializer())) { _, incoming, outgoing ->
        val version = agent.config.version
        outgoing.send(SystemConnectionServerMessage.Welcome(AgentVersion(version.number, version.date, version.agentVersion), connections.isNotEmpty()))
        connections += outgoing
        try {
            for (message in incoming) {
                val drop = when (message) {
                    is SystemConnectionClientMessage.UpdateNeeded -> message.dropConcurrentConnection
                    is SystemConnectionClientMessage.UpdateNotNeeded -> message.dropConcurrentConnection
                }
                if (drop) connections.filter { it !== outgoing }.forEach { it.send(SystemConnectionServerMessage.DropConnection) }
            }
        } finally {
            connections -= outgoing
        }
    }
    serverWebSocketInOut("/system/internal/pingpong", InOutSerializers(PingMessage.serializer(), PongMessage.serializer())) { _, incoming, outgoing ->
        for (ping in incoming) outgoing.send(PongMessage(ping.message))
    }
    serverWebSocketInOut("/system/side-install-tool", InOutSerializers(SideInstallToolRequest.serializer(), ToolOperationResponse.serializer())) { _, incoming, outgoing ->
        val request = incoming.receive()
        streamOperation(outgoing) { tools.install(request.toolId, request.buildNumber, tools.buildArchive(request.toolId, request.buildNumber)) }
    }
    serverWebSocketInOut("/system/update-tool", InOutSerializers(UpdateToolRequest.serializer(), ToolOperationResponse.serializer())) { _, incoming, outgoing ->
        val request = incoming.receive()
        streamOperation(outgoing) { tools.update(request.channelId, request.buildNumber) }
    }
    serverWebSocketOut("/system/tool-operation/{channelId}/status", OutSerializers(ToolOperationEvent.serializer())) { call, outgoing ->
        val channel = tools.channel(call.parameters["channelId"]!!)
        channel.events.first { outgoing.send(it); it !is ToolOperationEvent.ToolOperationStateUpdate }
    }
    serverWebSocketOut("/system/wait-for-idle/{toolId}", OutSerializers(ListSerializer(ToolState.serializer()))) { call, outgoing ->
        val toolId = call.parameters["toolId"]!!
        pollChanges(outgoing, until = { states -> states.none { it.state != ChannelStateModel.NoMessage } }) {
            tools.channels.values.filter { it.toolId == toolId }.map { it.toolState() }
        }
    }
    serverWebSocketOut("/system/get-tool-status/{channelId}", OutSerializers(ToolStatus.serializer())) { call, outgoing ->
        val channel = tools.channel(call.parameters["channelId"]!!)
        // The join link is the last `tcp://` line the running tool wrote to its log, as a backend prints it
        val log = channel.dir.resolve(AgentToolsDirectory.TOOL_LOG)
        fun joinLink() = if (log.exists()) log.readLines().lastOrNull { it.startsWith("tcp://") } else null
        pollChanges(outgoing) { if (channel.isRunning) ToolStatus.Running(joinLink(), listOfNotNull(channel.projectPath)) else ToolStatus.NotRunning }
    }
    serverWebSocketOut("/system/logs", OutSerializers(LogArchiveChunk.serializer())) { call, outgoing ->
        val channelId = call.parameters["channelId"]
        val file = if (channelId == null) agent.config.dataDir.resolve("agent.log") else tools.channels[channelId]?.dir?.resolve(AgentToolsDirectory.TOOL_LOG)
        if (file == null || !file.exists()) {
            outgoing.send(LogArchiveChunk.Error("No log for ${channelId ?: "the agent"}"))
            return@serverWebSocketOut
        }
        val parts = file.readBytes().asList().chunked(64 * 1024)
        outgoing.send(LogArchiveChunk.Begin(parts.sumOf { it.size }.toLong(), parts.size.toLong()))
        parts.forEach { outgoing.send(LogArchiveChunk.Part(Base64.getEncoder().encodeToString(it.toByteArray()))) }
        outgoing.send(LogArchiveChunk.End)
    }
    serverWebSocketOut("/system/projects", OutSerializers(ListSerializer(Project.serializer()))) { _, outgoing ->
        pollChanges(outgoing) { agent.config.projectsDir?.let(::projectsIn).orEmpty() }
    }
    // Keeps the latest credentials, and asks for new ones a minute before the token expires, once for each expiry.
    serverWebSocketInOut("/authn/credentials", InOutSerializers(AgentCredentials.serializer(), TokenRefreshRequest.serializer())) { _, incoming, outgoing ->
        coroutineScope {
            var refresh: Job? = null
            var scheduledFor: Long? = null
            for (credentials in incoming) {
                agent.credentials = credentials
                agent.log("Credentials of ${credentials.account.id}")
                val expires = credentials.token.expiresAtEpochSeconds
                if (expires == scheduledFor) continue
                scheduledFor = expires
                refresh?.cancel()
                if (expires == null) continue
                refresh = launch {
                    delay(((expires - 60) * 1000 - System.currentTimeMillis()).coerceAtLeast(0))
                    outgoing.send(TokenRefreshRequest(credentials.account.id))
                }
            }
            refresh?.cancel()
        }
    }
}

private fun projectsIn(dir: Path): List<Project> =
    if (!dir.isDirectory()) emptyList()
    else dir.listDirectoryEntries().filter { it.isDirectory() }.sortedBy { it.name }.map {
        Project.IntellijProject(it.name, ProjectIcon(null, null), dir.toString(), it.toString(), emptyList(), it.getLastModifiedTime().toMillis())
    }

private fun iconOf(buildDirs: List<Path>, id: String): Image? {
    for (dir in buildDirs) {
        dir.resolve("icon.svg").takeIf { it.exists() }?.let { return Image(id, Base64.getEncoder().encodeToString(it.readBytes()), Image.Type.SVG) }
        dir.resolve("icon.png").takeIf { it.exists() }?.let { return Image(id, Base64.getEncoder().encodeToString(it.readBytes()), Image.Type.PNG) }
    }
    return null
}

/** Sends the value of [read] whenever it changes, until [until] holds for a sent value. */
private suspend fun <T> pollChanges(outgoing: SendChannel<T>, until: (T) -> Boolean = { false }, read: () -> T) {
    var last: Any? = Unit
    while (true) {
        val value = read()
        if (value != last) {
            outgoing.send(value)
            last = value
            if (until(value)) return
        }
        delay(pollDelay)
    }
}

/** Starts an operation and streams its channel's events until it finishes or fails. */
private suspend fun streamOperation(outgoing: SendChannel<ToolOperationResponse>, start: () -> ToolChannel) {
    val channel = try {
        start()
    } catch (e: ToolException) {
        outgoing.send(ToolOperationResponse.ToolOperationError(e.message!!, null, e.toolError))
        return
    }
    channel.events.first { event ->
        outgoing.send(
            when (event) {
                is ToolOperationEvent.ToolOperationStateUpdate -> ToolOperationResponse.ToolOperationStateUpdate(event.channelId, event.toolId, event.version, event.buildNumber, event.state, event.progress)
                is ToolOperationEvent.ToolOperationFinished -> ToolOperationResponse.ToolOperationFinished(event.channelId, event.toolId, event.version, event.buildNumber)
                is ToolOperationEvent.ToolOperationError -> ToolOperationResponse.ToolOperationError(event.error, event.stacktrace, event.cause)
                is ToolOperationEvent.Unknown -> error("Unknown event")
            }
        )
        event !is ToolOperationEvent.ToolOperationStateUpdate
    }
}

private suspend fun ApplicationCall.respondToolOperation(start: () -> ToolChannel) {
    val response: StartToolOperationResponse = try {
        StartToolOperationSuccess(start().channelId)
    } catch (e: ToolException) {
        StartToolOperationError(e.message!!, null, e.toolError)
    }
    respondJson(response, StartToolOperationResponse.serializer())
}
