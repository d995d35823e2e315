/*
 * Stand-in for the remote agent program that the daemon deploys over SSH and then drives through
 * its RPC port (the handshake) and its REST/WebSocket port (system, tools, projects, logs,
 * credentials). The real agent is an outside program that can't be had; this one does the work its
 * clients ask for on this machine: it keeps a tools directory, installs builds from archives,
 * launches and stops their processes, lists projects from a folder and keeps the pushed credentials.
 *
 * Command line (what a deploy script runs once the agent is in place):
 *   standin.agent.StandInAgentKt --rpc-port N --rest-port M --token T --data-dir D
 *       [--agent-version V] [--builds-dir B] [--projects-dir P]
 * Port 0 picks a free port. Once both ports listen it prints the line the deploy code reads,
 *   ~RESULT: {"rpcListenOn":{"type":"tcp","address":"127.0.0.1","port":N},"restListenOn":{...},"authToken":"T"}
 * and runs until a client sends `quit` in the handshake or the process is stopped.
 */
package standin.agent

import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.websocket.WebSockets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.Instant
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StandInAgentConfig(
    val rpcPort: Int,
    val restPort: Int,
    val token: String,
    val dataDir: Path,
    val version: AgentHandshakeVersionNumber,
    val buildsDir: Path? = null,
    val projectsDir: Path? = null,
)

class StandInAgent(val config: StandInAgentConfig) : AutoCloseable {
    private val stopped = CompletableDeferred<Unit>()
    private val logFile = config.dataDir.createDirectories().resolve("agent.log")
    val tools = AgentToolsDirectory(config.dataDir.resolve("tools"), config.buildsDir, ::log)
    private val rpc = AgentRpcServer(config, ::log, ::close)
    private val rest = embeddedServer(CIO, host = LOCALHOST, port = config.restPort) {
        install(WebSockets)
        agentApi(this@StandInAgent)
    }

    /** The credentials last pushed on `/authn/credentials`. */
    @Volatile var credentials: AgentCredentials? = null

    val rpcPort: Int get() = rpc.port
    var restPort: Int = 0
        private set

    fun start(): StandInAgent {
        rpc.start()
        rest.start(wait = false)
        restPort = runBlocking { rest.engine.resolvedConnectors().first().port }
        log("Listening: rpc $rpcPort, rest $restPort")
        return this
    }

    /** The line the deploy code parses (strict JSON of exactly these keys). */
    fun resultLine(): String {
        fun tcp(port: Int) = JsonObject(mapOf("type" to JsonPrimitive("tcp"), "address" to JsonPrimitive(LOCALHOST), "port" to JsonPrimitive(port)))
        val details = JsonObject(mapOf("rpcListenOn" to tcp(rpcPort), "restListenOn" to tcp(restPort), "authToken" to JsonPrimitive(config.token)))
        return "~RESULT: $details"
    }

    fun log(message: String) {
        synchronized(logFile) { Files.writeString(logFile, "${Instant.now()} $message\n", CREATE, APPEND) }
    }

    suspend fun awaitStopped() = stopped.await()

    override fun close() {
        if (!stopped.complete(Unit)) return
        log("Stopping")
        rpc.close()
        tools.close()
        rest.stop(100, 1000)
    }

    companion object {
        const val LOCALHOST = "127.0.0.1"
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { (name, value) -> name.removePrefix("--") to value }
    fun option(name: String) = options[name] ?: error("Missing --$name")
    val agent = StandInAgent(
        StandInAgentConfig(
            rpcPort = option("rpc-port").toInt(),
            restPort = option("rest-port").toInt(),
            token = option("token"),
            dataDir = Path(option("data-dir")),
            version = AgentHandshakeVersionNumber(0, "", options["agent-version"] ?: "3.7.0.85839"),
            buildsDir = options["builds-dir"]?.let { Path(it) },
            projectsDir = options["projects-dir"]?.let { Path(it) },
        )
    ).start()
    println(agent.resultLine())
    System.out.flush()
    runBlocking { agent.awaitStopped() }
    Thread.sleep(300)
    kotlin.system.exitProcess(0)
}
