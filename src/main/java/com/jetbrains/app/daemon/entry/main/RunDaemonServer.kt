/*
 * Starts the daemon's HTTP and WebSocket server with every endpoint group installed, reporting
 * startup phases along the way. RunDaemonServer receives each API implementation already built.
 * When invoked, it reports the starting phase, then calls runServerSuspending with two blocks. One
 * block reports the started phase and starts the update check job. The other installs the request
 * activity plugin and every route group.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.endpoints.air.server.DaemonAirWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.air.server.ws.installDaemonAirWsApi
import com.jetbrains.app.daemon.endpoints.authn.server.DaemonAuthNApiServerImpl
import com.jetbrains.app.daemon.endpoints.authn.server.installDaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.environments.server.DaemonEnvironmentsApiServerImpl
import com.jetbrains.app.daemon.endpoints.environments.server.installDaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.ijent.server.DaemonIjentApiServerImpl
import com.jetbrains.app.daemon.endpoints.ijent.server.DaemonIjentWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.ijent.server.installDaemonIjentApi
import com.jetbrains.app.daemon.endpoints.ijent.server.ws.installDaemonIjentWsApi
import com.jetbrains.app.daemon.endpoints.intellij.server.DaemonIntellijApiServerImpl
import com.jetbrains.app.daemon.endpoints.intellij.server.installDaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.jcp.server.DaemonJcpApiServerImpl
import com.jetbrains.app.daemon.endpoints.jcp.server.installDaemonJcpApi
import com.jetbrains.app.daemon.endpoints.navigation.server.DaemonNavigationApiServerImpl
import com.jetbrains.app.daemon.endpoints.navigation.server.installDaemonNavigationApi
import com.jetbrains.app.daemon.endpoints.remDev.server.DaemonRemDevApiServerImpl
import com.jetbrains.app.daemon.endpoints.remDev.server.DaemonRemDevWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.remDev.server.installDaemonRemDevApi
import com.jetbrains.app.daemon.endpoints.remDev.server.ws.installDaemonRemDevWsApi
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.DaemonSshWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.installDaemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.server.ws.installDaemonSshWsApi
import com.jetbrains.app.daemon.endpoints.system.server.DaemonInternalApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.DaemonSystemApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.DaemonSystemWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.system.server.installDaemonInternalApi
import com.jetbrains.app.daemon.endpoints.system.server.installDaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.server.ws.installDaemonSystemWsApi
import com.jetbrains.app.daemon.endpoints.test.server.DaemonTestApiServerImpl
import com.jetbrains.app.daemon.endpoints.test.server.DaemonTestWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.test.server.installDaemonTestApi
import com.jetbrains.app.daemon.endpoints.test.server.ws.installDaemonTestWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.server.DaemonWorkspacesApiServerImpl
import com.jetbrains.app.daemon.endpoints.workspaces.server.DaemonWorkspacesWsApiServerImpl
import com.jetbrains.app.daemon.endpoints.workspaces.server.installDaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.server.ws.installDaemonWorkspacesWsApi
import com.jetbrains.app.daemon.entry.main.runtime.StartupPhase
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.server.runServerSuspending

import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.routing.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RunDaemonServer(
    private val startupReporter: StartupReporter,
    private val updateCheckJob: Job,
    private val requestActivityPlugin: ApplicationPlugin<Unit>,
    private val systemApi: DaemonSystemApiServerImpl,
    private val systemWsApi: DaemonSystemWsApiServerImpl,
    private val internalApi: DaemonInternalApiServerImpl,
    private val authNApi: DaemonAuthNApiServerImpl,
    private val jcpApi: DaemonJcpApiServerImpl,
    private val intellijApi: DaemonIntellijApiServerImpl,
    private val workspacesApi: DaemonWorkspacesApiServerImpl,
    private val workspacesWsApi: DaemonWorkspacesWsApiServerImpl,
    private val environmentsApi: DaemonEnvironmentsApiServerImpl,
    private val remDevApi: DaemonRemDevApiServerImpl,
    private val remDevWsApi: DaemonRemDevWsApiServerImpl,
    private val ijentApi: DaemonIjentApiServerImpl,
    private val ijentWsApi: DaemonIjentWsApiServerImpl,
    private val sshApi: DaemonSshApiServerImpl,
    private val sshWsApi: DaemonSshWsApiServerImpl,
    private val testApi: DaemonTestApiServerImpl,
    private val testWsApi: DaemonTestWsApiServerImpl,
    private val navigationApi: DaemonNavigationApiServerImpl,
    private val airWsApi: DaemonAirWsApiServerImpl,
) : suspend (CoroutineScope) -> Nothing {
    /**
     * Because the return type is Nothing, a block body like this compiles only if
     * runServerSuspending also returns Nothing. The call therefore either keeps suspending or ends
     * by throwing, cancellation included.
     */
    override suspend fun invoke(scope: CoroutineScope): Nothing {
        // Reported before runServerSuspending is entered, so the starting phase is on record even
        // if the server never comes up.
        startupReporter.startupPhase(StartupPhase.SERVER_STARTING)

        // The second block has a Route receiver, which is why this.application and the install
        // extension functions can be called without a qualifier.
        runServerSuspending(
            {
                startupReporter.startupPhase(StartupPhase.SERVER_STARTED)
                // Job.start has an effect only on a job that has not started yet. Calling it here
                // ties the update check to this block running; a second start does nothing.
                updateCheckJob.start()
            },
            {
                // The plugin is installed on the whole application reached through this route, not
                // only on this route.
                this.application.install(requestActivityPlugin)
                // Each group gets an HTTP install and, where it has one, a WebSocket install.
                // installDaemonSystemWsApi adds no routes, since its body is empty.
                installDaemonSystemApi(systemApi)
                installDaemonSystemWsApi(systemWsApi)
                // The /internal routes, including sshAskpass with its 404 for no answer, are
                // served on this same server as the other groups.
                installDaemonInternalApi(internalApi)
                installDaemonAuthNApi(authNApi)
                installDaemonJcpApi(jcpApi)
                installDaemonIntellijApi(intellijApi)
                installDaemonWorkspacesApi(workspacesApi)
                // Workspaces WebSocket calls run inside the context held by
                // DaemonWorkspacesWsApiServerImpl, not in the request's own context.
                installDaemonWorkspacesWsApi(workspacesWsApi)
                installDaemonEnvironmentsApi(environmentsApi)
                installDaemonRemDevApi(remDevApi)
                installDaemonRemDevWsApi(remDevWsApi)
                installDaemonIjentApi(ijentApi)
                installDaemonIjentWsApi(ijentWsApi)
                installDaemonSshApi(sshApi)
                installDaemonSshWsApi(sshWsApi)
                // The test routes are installed on every run of this block, with no condition
                // around them.
                installDaemonTestApi(testApi)
                // /test/version sends the version string that DaemonTestWsApiServerImpl was
                // constructed with.
                installDaemonTestWsApi(testWsApi)
                installDaemonNavigationApi(navigationApi)
                installDaemonAirWsApi(airWsApi)
            },
        )
    }
}
