/*
 * Part of the stand-in agent (see StandInAgent.kt): the tools directory. Each installed tool is a
 * channel, `<tools>/<channelId>/` with `channel.properties` (toolId, buildNumber) and the unpacked
 * build in `build/`. Builds come from an archive path, or from the builds folder as
 * `<toolId>-<buildNumber>.tar.gz` or `.zip`. Launching runs the build's `bin/launch.sh`
 * (`bin\launch.bat` on Windows) with the project path and arguments, output to `tool.log`.
 */
package standin.agent

import com.jetbrains.app.archive.untar
import com.jetbrains.app.archive.unzip
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorBuildNotFound
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorCause
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorChannelBusy
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorExtractionFailed
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorProcessFailed
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorToolNotFound
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ChannelStateModel
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationEvent
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolState
import java.nio.file.Path
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.reader
import kotlin.io.path.writer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** A tool operation or launch that could not be done, with the cause the API reports. */
class ToolException(message: String, val toolError: ToolErrorCause) : Exception(message)

class ToolChannel(val channelId: String, val toolId: String, @Volatile var buildNumber: String, val dir: Path) {
    val buildDir: Path get() = dir.resolve("build")
    /** The latest event of the channel's operation; NoMessage when idle. */
    val events = MutableStateFlow<ToolOperationEvent>(ToolOperationEvent.ToolOperationFinished(channelId, toolId, null, buildNumber))
    @Volatile var process: Process? = null
    @Volatile var projectPath: String? = null

    val isRunning: Boolean get() = process?.isAlive == true
    val isBusy: Boolean get() = events.value is ToolOperationEvent.ToolOperationStateUpdate

    fun toolState(): ToolState = when (val event = events.value) {
        is ToolOperationEvent.ToolOperationStateUpdate -> ToolState(channelId, toolId, null, buildNumber, event.state, event.progress)
        else -> ToolState(channelId, toolId, null, buildNumber, ChannelStateModel.NoMessage, null)
    }
}

@OptIn(ExperimentalPathApi::class)
class AgentToolsDirectory(private val root: Path, private val buildsDir: Path?, private val log: (String) -> Unit) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val channels = ConcurrentHashMap<String, ToolChannel>()

    init {
        root.createDirectories()
        for (dir in root.listDirectoryEntries().filter { it.resolve(CHANNEL_FILE).exists() }) {
            val props = Properties().apply { dir.resolve(CHANNEL_FILE).reader().use { load(it) } }
            channels[dir.name] = ToolChannel(dir.name, props.getProperty("toolId"), props.getProperty("buildNumber"), dir)
        }
    }

    fun channel(channelId: String): ToolChannel =
        channels[channelId] ?: throw ToolException("No tool channel $channelId", ToolErrorToolNotFound(channelId))

    fun buildArchive(toolId: String, buildNumber: String): Path =
        listOf("tar.gz", "zip").mapNotNull { buildsDir?.resolve("$toolId-$buildNumber.$it") }.firstOrNull { it.exists() }
            ?: throw ToolException("Build $buildNumber of $toolId not found", ToolErrorBuildNotFound(toolId, buildNumber))

    /** Starts installing [archive] as a new channel of [toolId]; the channel reports its progress. */
    fun install(toolId: String, buildNumber: String, archive: Path): ToolChannel {
        val channelId = "$toolId-${UUID.randomUUID().toString().take(8)}"
        val channel = ToolChannel(channelId, toolId, buildNumber, root.resolve(channelId))
        channels[channelId] = channel
        unpack(channel, buildNumber, archive)
        return channel
    }

    /** Starts replacing the build of a channel; a running tool is stopped first. */
    fun update(channelId: String, buildNumber: String): ToolChannel {
        val channel = channel(channelId)
        if (channel.isBusy) throw ToolException("Channel $channelId is busy", ToolErrorChannelBusy(channel.toolState().state.toString()))
        val archive = buildArchive(channel.toolId, buildNumber)
        stop(channel, force = false, timeoutSeconds = 10)
        unpack(channel, buildNumber, archive)
        return channel
    }

    private fun unpack(channel: ToolChannel, buildNumber: String, archive: Path) {
        fun state(state: ChannelStateModel, progress: Double?) {
            channel.events.value = ToolOperationEvent.ToolOperationStateUpdate(channel.channelId, channel.toolId, null, buildNumber, state, progress)
        }
        state(ChannelStateModel.Unpacking, 0.0)
        scope.launch {
            try {
                val staging = channel.dir.resolve("build.new").also { it.deleteRecursively() }.createDirectories()
                if (archive.name.endsWith(".zip")) unzip(archive, staging) else untar(archive, staging)
                state(ChannelStateModel.Installing, 0.5)
                channel.buildDir.deleteRecursively()
                staging.moveTo(channel.buildDir)
                channel.buildNumber = buildNumber
                Properties().apply {
                    setProperty("toolId", channel.toolId)
                    setProperty("buildNumber", buildNumber)
                    channel.dir.resolve(CHANNEL_FILE).writer().use { store(it, null) }
                }
                log("Installed ${channel.toolId} $buildNumber as ${channel.channelId}")
                channel.events.value = ToolOperationEvent.ToolOperationFinished(channel.channelId, channel.toolId, null, buildNumber)
            } catch (e: Exception) {
                log("Installing ${channel.channelId} failed: $e")
                channel.events.value = ToolOperationEvent.ToolOperationError(e.toString(), e.stackTraceToString(), ToolErrorExtractionFailed())
            }
        }
    }

    fun launch(channelId: String, projectPath: String?, arguments: List<String>): ToolChannel {
        val channel = channel(channelId)
        if (channel.isBusy) throw ToolException("Channel $channelId is busy", ToolErrorChannelBusy(channel.toolState().state.toString()))
        if (channel.isRunning) return channel
        val windows = System.getProperty("os.name").startsWith("Windows")
        val launcher = channel.buildDir.resolve(if (windows) "bin/launch.bat" else "bin/launch.sh")
        if (!launcher.exists()) throw ToolException("$launcher not found", ToolErrorProcessFailed("No launcher in the build"))
        val command = (if (windows) listOf("cmd", "/c") else listOf("sh")) + launcher.toString() + arguments + listOfNotNull(projectPath)
        channel.process = ProcessBuilder(command).directory(channel.buildDir.toFile()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(channel.dir.resolve(TOOL_LOG).toFile())).start()
        channel.projectPath = projectPath
        log("Launched ${channel.channelId}: $command")
        return channel
    }

    /** Stops the channel's process; false when it is still alive after [timeoutSeconds]. */
    fun stop(channel: ToolChannel, force: Boolean, timeoutSeconds: Long): Boolean {
        val process = channel.process ?: return true
        process.descendants().forEach { if (force) it.destroyForcibly() else it.destroy() }
        if (force) process.destroyForcibly() else process.destroy()
        val stopped = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (stopped) channel.process = null
        log("Stopped ${channel.channelId}: $stopped")
        return stopped
    }

    override fun close() {
        scope.cancel()
    }

    companion object {
        const val CHANNEL_FILE = "channel.properties"
        const val TOOL_LOG = "tool.log"
    }
}
