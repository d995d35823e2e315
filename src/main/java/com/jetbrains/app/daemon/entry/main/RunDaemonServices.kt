/*
 * Starts the daemon's services in the given scope and then suspends for good. invoke runs in a
 * fixed order: log housekeeping, app lookup, URI scheme registration when enabled, keychain, JCP
 * and AuthN setup, SSH and ijent components, the API server objects, the background workers, and
 * last the HTTP server as an async child. Two CompletableDeferred signals tie API objects to
 * shutdown coroutines. processShutdownSignal goes to the internal API and, once completed, leads
 * to rootJob being cancelled. serverShutdownSignal goes to the test API and cancels only the
 * server. After the server ends or is cancelled, invoke waits for its own scope to be cancelled.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.daemon.applications.launchJetBrainsAppProcessWorker
import com.jetbrains.app.daemon.applications.lookForAppInstallationPath
import com.jetbrains.app.daemon.applications.registerJetBrainsAppFallbackUriHandler
import com.jetbrains.app.daemon.applications.intellij.intellijIdeCleanupWorker
import com.jetbrains.app.daemon.applications.intellij.intellijProcessWatcherWorker
import com.jetbrains.app.daemon.applications.intellij.registerIntellijToolFamilyProvider
import com.jetbrains.app.daemon.auth.authn.AuthNUserHandler
import com.jetbrains.app.daemon.auth.authn.impl.initAuthN
import com.jetbrains.app.daemon.auth.authn.impl.initJcp
import com.jetbrains.app.daemon.auth.jcp.JcpHandler
import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.endpoints.air.server.DaemonAirWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.authn.server.DaemonAuthNApiServerImpl
import com.jetbrains.app.daemon.endpoints.environments.server.DaemonEnvironmentsApiServerImpl
import com.jetbrains.app.daemon.endpoints.ijent.server.DaemonIjentApiServerImpl
import com.jetbrains.app.daemon.endpoints.ijent.server.DaemonIjentWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.intellij.server.DaemonIntellijApiServerImpl
import com.jetbrains.app.daemon.endpoints.jcp.server.DaemonJcpApiServerImpl
import com.jetbrains.app.daemon.endpoints.navigation.server.DaemonNavigationApiServerImpl
import com.jetbrains.app.daemon.endpoints.remDev.server.DaemonAgentClientProvider
import com.jetbrains.app.daemon.endpoints.remDev.server.DaemonRemDevApiServerImpl
import com.jetbrains.app.daemon.endpoints.remDev.server.DaemonRemDevWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.remDev.server.agent.AgentConnectionActivity
import com.jetbrains.app.daemon.endpoints.remDev.server.agent.AuthProviderStartupActivity
import com.jetbrains.app.daemon.endpoints.remDev.server.agent.CollectProjectsActivity
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.system.server.DaemonInternalApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.DaemonSystemApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.DaemonSystemWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.test.server.DaemonTestApiServerImpl
import com.jetbrains.app.daemon.endpoints.test.server.DaemonTestWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.workspaces.server.DaemonWorkspacesApiServerImpl
import com.jetbrains.app.daemon.endpoints.workspaces.server.DaemonWorkspacesWsApiServerImpl
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.entry.main.keychain.handleKeychainSecrets
import com.jetbrains.app.daemon.entry.main.keychain.initKeychain
import com.jetbrains.app.daemon.ijent.IjentConnectionService
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.LogbackLoggerService
import com.jetbrains.app.daemon.logger.launchLogHousekeeper
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.os.linux.LinuxJetBrainsAppLocator
import com.jetbrains.app.daemon.os.linux.LinuxUriLauncher
import com.jetbrains.app.daemon.os.linux.LinuxUriSchemeHandler
import com.jetbrains.app.daemon.os.mac.MacJetBrainsAppLocator
import com.jetbrains.app.daemon.os.mac.MacUriLauncher
import com.jetbrains.app.daemon.os.mac.MacUriSchemeHandler
import com.jetbrains.app.daemon.os.win.WinJetBrainsAppLocator
import com.jetbrains.app.daemon.os.win.WinUriLauncher
import com.jetbrains.app.daemon.os.win.WinUriSchemeHandler
import com.jetbrains.app.daemon.products.intellij.workspaces.impl.initIntelliJWorkspaces
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os

import fleet.kernel.DbSource
import fleet.kernel.transactor
import fleet.kernel.rete.Rete

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

private val LOG = Logger.tag("startup")

/**
 * A callable class of type suspend (CoroutineScope) -> Nothing, so it can be passed straight to a
 * coroutine builder. rootJob is the job that ShutdownProcessOnSignal cancels and that
 * initIdleExitWatcher receives.
 */
internal class RunDaemonServices(
  private val httpClientProvider: HttpClientProvider,
  private val staticConfig: DaemonConfig,
  private val rootJob: Job,
  private val startupReporter: StartupReporter,
) : suspend (CoroutineScope) -> Nothing {

  // with(scope) makes the given scope the receiver, so each launch and async below becomes its
  // child, and each `this` handed to a component is that scope.
  override suspend fun invoke(scope: CoroutineScope): Nothing = with(scope) {
    // Holds the shutdown reason. ShutdownProcessOnSignal awaits it and cancels rootJob with that
    // reason.
    val processShutdownSignal = CompletableDeferred<String>()

    // Runs as a child of this scope on Dispatchers.IO, so it stops when the scope is cancelled.
    launchLogHousekeeper()

    // App lookup is best effort: any failure is logged and startup goes on without it.
    try {
      // The when is used as a value, so it must cover each Os case. A new platform needs a branch
      // here and in the two similar whens below.
      val locator: SystemJetBrainsAppLocator = when(Os.current) {
        Os.Windows -> WinJetBrainsAppLocator()
        Os.Linux -> LinuxJetBrainsAppLocator()
        Os.Mac -> MacJetBrainsAppLocator()
      }

      locator.lookForAppInstallationPath()
    } catch (e: Throwable) {
      // ensureActive rethrows if the scope is already cancelled, so catching Throwable doesn't
      // swallow cancellation and carry on with startup.
      currentCoroutineContext().ensureActive()
      LOG.error("'lookForAppInstallationPath' failed", e)
    }

    // Built whether or not registration is enabled, because registerJetBrainsAppFallbackUriHandler
    // below uses it either way.
    val systemUriSchemeHandler: SystemUriSchemeHandler = when (Os.current) {
      Os.Windows -> WinUriSchemeHandler()
      Os.Linux -> LinuxUriSchemeHandler()
      Os.Mac -> MacUriSchemeHandler()
    }

    if (isSystemUriSchemeHandler) {
      LOG.debug("Registering 'jetbrains' URI scheme handler...")
      try {
        systemUriSchemeHandler.registerSystemUriSchemeHandler(this)
      } catch (t: Throwable) {
        // Same rule as above: cancellation escapes, and other failures are only logged.
        currentCoroutineContext().ensureActive()
        LOG.error("'registerSystemUriSchemeHandler' failed", t)
      }
    } else {
      LOG.info("System URI scheme handler is turned off")
    }

    // Used only by initAuthN below.
    val systemUriLauncher: SystemUriLauncher = when (Os.current) {
      Os.Windows -> WinUriLauncher()
      Os.Linux -> LinuxUriLauncher()
      Os.Mac -> MacUriLauncher()
    }

    // initKeychain catches any Throwable and falls back to an in-memory keychain, so startup
    // doesn't stop here. handleKeychainSecrets launches a child job for the UUID secret type.
    val keychain = initKeychain()
    handleKeychainSecrets(keychain, UuidStringSecret)

    // Both need the keychain, so they must come after initKeychain, and both get this scope.
    val jcpHandler: JcpHandler = initJcp(httpClientProvider, this, keychain)
    val authNUserHandler: AuthNUserHandler = initAuthN(httpClientProvider, this, systemUriLauncher, keychain)
    val sshComponents = initializeSsh(DaemonPaths.cacheDirectory, DaemonPaths.logDirectory)

    // Reconciling is best effort: an Exception is logged as a warning and startup continues.
    try {
      sshComponents.sshProcessTracker.reconcileSshCommandRecords()
    } catch (e: Exception) {
      LOG.warn("Failed to reconcile SSH command records at startup", e)
    }

    val ijentConnectionService = IjentConnectionService(coroutineScope = this)

    val transactor = transactor()
    // The two !! throw NullPointerException unless the caller's context carries a Rete and a
    // DbSource.ContextElement, so invoke must run inside such a context.
    val context = transactor + coroutineContext[Rete]!!
    val rhizomeContext = context + coroutineContext[DbSource.ContextElement]!!

    val systemApi = DaemonSystemApiServerImpl(LogbackLoggerService())
    val systemWsApi = DaemonSystemWsApiServerImpl(rhizomeContext)
    val authNApi = DaemonAuthNApiServerImpl(httpClientProvider, authNUserHandler)
    val jcpApi = DaemonJcpApiServerImpl(jcpHandler)
    // The internal API is the only object here that is handed processShutdownSignal.
    val internalApi = DaemonInternalApiServerImpl(
      askpassHandler = sshComponents.askpassHandler,
      processShutdownSignal = processShutdownSignal,
      daemonConfig = staticConfig,
    )
    // A single registry instance, shared by the SSH, remote-dev, agent-provider and ijent objects
    // below.
    val sshConnectionRegistry = SshConnectionRegistry()
    val sshApi = DaemonSshApiServerImpl(
      sshComponents.sshConnectionService,
      sshComponents.sshPromptHandlerRegistry,
      sshComponents.sshProcessTracker,
      this,
      sshConnectionRegistry,
    )
    val sshWsApi = DaemonSshWsApiServerImpl(sshComponents.sshPromptHandlerRegistry, sshComponents.sshProcessTracker)
    // Given to the test API. ShutdownServerOnTestSignal awaits it and cancels only serverDeferred,
    // leaving rootJob alone.
    val serverShutdownSignal = CompletableDeferred<Unit>()
    val testApi = DaemonTestApiServerImpl(serverShutdownSignal)
    val testWsApi = DaemonTestWsApiServerImpl(DaemonVersion.CURRENT_STRING)
    val intellijApi = DaemonIntellijApiServerImpl()
    val workspacesApi = DaemonWorkspacesApiServerImpl()
    val workspacesWsApi = DaemonWorkspacesWsApiServerImpl(rhizomeContext)
    val environmentsApi = DaemonEnvironmentsApiServerImpl()
    val authProviderStartupActivity = AuthProviderStartupActivity(CurrentAgentCredentialsProvider(rhizomeContext))
    val collectProjectsStartupActivity = CollectProjectsActivity()
    // Gets the same SSH service, prompt registry and connection registry instances as sshApi and
    // remDevApi.
    val agentClientProvider = DaemonAgentClientProvider(
      coroutineScope = this,
      sshConnectionService = sshComponents.sshConnectionService,
      sshPromptHandlerRegistry = sshComponents.sshPromptHandlerRegistry,
      sshConnectionRegistry = sshConnectionRegistry,
      connectionActivities = listOf<AgentConnectionActivity>(authProviderStartupActivity, collectProjectsStartupActivity),
    )
    val remDevApi = DaemonRemDevApiServerImpl(sshComponents.sshConnectionService, sshComponents.sshPromptHandlerRegistry, sshConnectionRegistry)
    val remDevWsApi = DaemonRemDevWsApiServerImpl(
      transactor = rhizomeContext, coroutineScope = this,
      connectionRegistry = sshConnectionRegistry,
      promptHandlerRegistry = sshComponents.sshPromptHandlerRegistry, agentClientProvider, frontendDownloader = frontendDownloader(httpClientProvider)
    )
    val ijentApi = DaemonIjentApiServerImpl(
      sshComponents.sshConnectionService,
      sshComponents.sshPromptHandlerRegistry,
      sshConnectionRegistry,
      ijentConnectionService,
    )
    val ijentWsApi = DaemonIjentWsApiServerImpl()
    val navigationApi = DaemonNavigationApiServerImpl()
    val airWsApi = DaemonAirWsApiServerImpl(rhizomeContext)

    // These registrations and workers start after the API objects are built and before the server
    // starts.
    registerJetBrainsAppFallbackUriHandler(systemUriSchemeHandler)
    registerIntellijToolFamilyProvider()
    intellijIdeCleanupWorker()
    intellijProcessWatcherWorker()
    launchJetBrainsAppProcessWorker()
    initIntelliJWorkspaces()

    // LAZY means the update check doesn't run until its Job is started. The Job is handed to
    // RunDaemonServer, so that code decides when to start it.
    val updateCheckJob = launch(start = CoroutineStart.LAZY, block = RunPeriodicUpdateCheck())

    // The watcher receives rootJob, and the plugin it returns goes to the server.
    val requestActivityPlugin = initIdleExitWatcher(rootJob)

    // async rather than launch, so the server's end can be awaited below and
    // ShutdownServerOnTestSignal can cancel just this job.
    val serverDeferred = async(
      CoroutineName("daemon-server"),
      block = RunDaemonServer(
        startupReporter,
        updateCheckJob,
        requestActivityPlugin,
        systemApi,
        systemWsApi,
        internalApi,
        authNApi,
        jcpApi,
        intellijApi,
        workspacesApi,
        workspacesWsApi,
        environmentsApi,
        remDevApi,
        remDevWsApi,
        ijentApi,
        ijentWsApi,
        sshApi,
        sshWsApi,
        testApi,
        testWsApi,
        navigationApi,
        airWsApi,
      ),
    )

    // Both watchers are launched after serverDeferred exists because this one needs it. Each stays
    // suspended until its signal is completed.
    launch(block = ShutdownServerOnTestSignal(serverShutdownSignal, serverDeferred))

    launch(block = ShutdownProcessOnSignal(processShutdownSignal, rootJob))

    // A cancelled server makes await throw CancellationException, which is caught so invoke keeps
    // waiting. Any other server exception propagates out of invoke. If the scope itself was
    // cancelled, awaitCancellation below throws at once, so this catch doesn't hold up shutdown.
    try {
      serverDeferred.await()
    } catch (e: CancellationException) {
      // the server was cancelled; fall through and wait for this scope to be cancelled
    }

    // Never returns normally, which gives invoke its Nothing type. It throws CancellationException
    // when this scope is cancelled.
    awaitCancellation()
  }
}
