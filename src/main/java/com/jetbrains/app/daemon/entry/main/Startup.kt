/*
 * Boots the daemon. A blocking root coroutine reports startup phases and opens a Rhizome database
 * backed by a JSON file under the daemon data directory. It then runs the daemon services inside a
 * supervisor scope that never returns. The transactor gets leader and uniqueness middleware, and
 * its first change sets the workspace clock and registers the daemon's entity types before storage
 * is attached. Separately, the current user's login tokens can be turned into agent credentials
 * inside a caller-supplied Rhizome context.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.JbAccount
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.JbAuthToken
import com.jetbrains.app.daemon.applications.JetBrainsApp
import com.jetbrains.app.daemon.applications.JetBrainsAppProcess
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.IntellijIdeProcess
import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.authn.asAccountInfo
import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.endpoints.ssh.server.SshCommandRecordEntity
import com.jetbrains.app.daemon.entry.main.runtime.StartupPhase
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.observability.coroutines.DefaultCoroutineExceptionHandler
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.rhizome.withDaemonJsonStorage
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import com.jetbrains.app.daemon.updates.UpdatesMonitorEntity
import com.jetbrains.app.daemon.uri.handler.shared.FallbackUriHandler
import com.jetbrains.app.daemon.uri.handler.shared.ProcessUriHandlerHolder
import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.register

import fleet.kernel.change
import fleet.kernel.withTransactor
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rebase.UniquenessEnforcingMiddleware
import fleet.kernel.rebase.initWorkspaceClock

import java.net.URI

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

private val LOG = Logger.tag("startup")

private val JETBRAINS_DOWNLOADS_PGP_PUBLIC_KEY_URL: URI = URI("https://downloads.example/KEYS")
private const val JBC_DOWNLOAD_URL = "https://downloads.example/idea/code-with-me"

/**
 * Returns Nothing because runWithDb never returns normally, so runBlocking holds the calling
 * thread for the daemon's whole life, on the Default dispatcher with one handler for uncaught
 * coroutine failures.
 */
fun runDaemonBlocking(httpClientProvider: HttpClientProvider, startupReporter: StartupReporter, staticConfig: DaemonConfig): Nothing = runBlocking(
  CoroutineName("daemon root") +
  Dispatchers.Default +
  DefaultCoroutineExceptionHandler()
) {
  // The job is captured here, outside withDb, so the services receive the runBlocking job and not
  // a job created by the transactor or storage scopes.
  val rootJob = coroutineContext.job
  // LOADING_STORAGE is reported before the database opens, and CONFIGURING only once the storage
  // block starts, so the reporter sees storage finish before configuration begins.
  startupReporter.startupPhase(StartupPhase.LOADING_STORAGE)
  withDb {
    startupReporter.startupPhase(StartupPhase.CONFIGURING)
    runWithDb(httpClientProvider, startupReporter, rootJob, staticConfig)
  }
}


//region Rhizome database initialization

private suspend fun <T> withDb(block: suspend CoroutineScope.() -> T): T =
  withTransactor(middleware = LeaderTransactorMiddleware() + UniquenessEnforcingMiddleware, parallelism = 4) {
    // This is the first change, made before the JSON storage at dbPath is attached, so the clock
    // and entity types are in place before any stored data or later change arrives.
    change {
      initWorkspaceClock(this)
      this.registerEntityTypes()
    }
    val dbPath = DaemonPaths.dataDirectory.resolve("rhizome/db.json")
    // The caller's block runs only inside this storage scope, so its work sees the database loaded
    // from rhizome/db.json.
    withDaemonJsonStorage(dbPath, daemonStorageKey, block = RunWithRete(block))
  }

private fun ChangeScope.registerEntityTypes() {
  register(UpdatesMonitorEntity)
  register(JetBrainsApp)
  register(JetBrainsAppProcess)
  register(IntellijIde)
  register(IntellijIdeProcess)
  register(ProcessUriHandlerHolder)
  register(FallbackUriHandler)
  register(ToolFamilyEntity)
  register(UuidStringSecret)
  register(SshCommandRecordEntity)
}

//endregion

//region Main Daemon Initialization

internal suspend fun runWithDb(
  httpClientProvider: HttpClientProvider,
  startupReporter: StartupReporter,
  rootJob: Job,
  staticConfig: DaemonConfig,
): Nothing {
  supervisorScope(
    RunDaemonServices(httpClientProvider, staticConfig, rootJob, startupReporter),
  )
}

/**
 * The lookup runs in rhizomeContext. The result is null when the logged-in user's tokens carry no
 * ID token.
 */
internal suspend fun currentAgentCredentials(rhizomeContext: CoroutineContext): AgentCredentials? = withContext(rhizomeContext) {
  AuthNUser.withLoggedInUser { _, tokens ->
    val idToken = tokens.idToken ?: return@withLoggedInUser null
    val accountInfo = tokens.asAccountInfo()
    // jbaLogin falls back to the email when the account has none. The header is built from the ID
    // token, so idToken abc gives "Bearer abc". The access token and its expiry in epoch seconds
    // are passed on unchanged.
    AgentCredentials(
      account = JbAccount(
        id = accountInfo.userId,
        fullName = accountInfo.name,
        jbaLogin = accountInfo.jbaLogin ?: accountInfo.email,
        email = accountInfo.email,
      ),
      token = JbAuthToken(
        header = "Bearer $idToken",
        idToken = idToken,
        accessToken = tokens.accessToken.value,
        expiresAtEpochSeconds = tokens.accessToken.expiresAt.epochSeconds,
      ),
    )
  }
}

//endregion
