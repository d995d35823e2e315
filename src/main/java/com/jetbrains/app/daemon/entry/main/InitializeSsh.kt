/*
 * Builds the daemon's SSH object graph inside a coroutine scope and returns the parts other code
 * needs as SshComponents. Leaf helpers are created first and then shared: one executable validator
 * feeds the paths provider, the runner factory and the connection service, and one command builder
 * feeds both the key resolver and the runner factory. Components that take a scope receive the
 * caller's scope itself, and log cleanup is launched in it without being awaited.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.endpoints.ssh.server.ProcessSocketManager
import com.jetbrains.app.daemon.endpoints.ssh.server.SshProcessTracker
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.askpass.daemonImpl.daemonBasedAskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.AskpassHandlerImpl
import com.jetbrains.app.daemon.openssh.impl.CommonOpenSshPathsProviderImpl
import com.jetbrains.app.daemon.openssh.impl.OpenSshConnectionServiceImpl
import com.jetbrains.app.daemon.openssh.impl.PooledSshConnectionService
import com.jetbrains.app.daemon.openssh.impl.SshAuthenticationManager
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.openssh.impl.SshExecutableValidatorImpl
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.app.daemon.openssh.impl.runner.DynamicPortAllocator
import com.jetbrains.app.daemon.openssh.impl.runner.DynamicPortAllocatorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactory
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetector
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetectorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentInterfaceFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentInterfaceFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilder
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilderImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumper
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumperImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolver
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolverImpl

import java.nio.file.Path

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called on a live scope, since it launches a coroutine and hands this same scope to
 * several components. The cache directory goes to the connection service and the log directory to
 * the output dump.
 */
internal fun CoroutineScope.initializeSsh(cacheDirectory: Path, logDirectory: Path): SshComponents {
    val sshExecutableValidator: SshExecutableValidator = SshExecutableValidatorImpl()
    val sshAgentInterfaceFactory: SshAgentInterfaceFactory = SshAgentInterfaceFactoryImpl()
    val sshConfigDumper: SshConfigDumper = SshConfigDumperImpl()
    val sshAgentConflictDetector: SshAgentConflictDetector = SshAgentConflictDetectorImpl()
    val commandBuilder: SshCommandBuilder = SshCommandBuilderImpl()
    val portAllocator: DynamicPortAllocator = DynamicPortAllocatorImpl()
    val commonOpenSshPathsProvider: CommonOpenSshPathsProvider = CommonOpenSshPathsProviderImpl(sshExecutableValidator)

    val sshKeyResolver: SshKeyResolver = SshKeyResolverImpl(sshAgentInterfaceFactory, commandBuilder, scope = this)

    val openSshFactory: OpenSshRunnerFactory = OpenSshRunnerFactoryImpl(
        commandBuilder = commandBuilder,
        portAllocator = portAllocator,
        sshExecutableValidator = sshExecutableValidator,
        scope = this,
    )
    // Writes into logDirectory and gets Clock.System plus this scope; the same instance is passed
    // to the connection service below.
    val sshOutputDumpImpl = SshOutputDumpImpl(logDirectory, Clock.System, this)
    // The function returns before this finishes, so cleanup may still be running when the returned
    // components are first used.
    launch { sshOutputDumpImpl.cleanup() }
    // A single manager is shared by the askpass handler and the connection service.
    val authenticationManager = SshAuthenticationManager(scope = this)
    val askpassHandler: AskpassHandler = AskpassHandlerImpl(authenticationManager)
    // In test mode the prompt itself is returned as the answer instead of asking the user.
    val askpassHandlerDelegate = AskpassHandler { sessionId, prompt ->
        if (shouldMirrorSshAskpassPrompt) {
            // The flag is checked on every call rather than captured when the handler is built.
            return@AskpassHandler prompt
        }

        // Otherwise the prompt goes to the real handler, which works through the shared
        // authentication manager.
        return@AskpassHandler askpassHandler.handleAskpass(sessionId, prompt)
    }

    val askpassServiceInfo: AskpassServiceInfo = daemonBasedAskpassServiceInfo()

    // Receives most of the dependencies built above, but is never returned directly, only through
    // the pooled wrapper below.
    val underlyingService = OpenSshConnectionServiceImpl(
        authenticationManager = authenticationManager,
        openSshFactory = openSshFactory,
        askpassServiceInfo = askpassServiceInfo,
        sshCacheDir = cacheDirectory,
        sshOutputDump = sshOutputDumpImpl,
        commonOpenSshPathsProvider = commonOpenSshPathsProvider,
        sshExecutableValidator = sshExecutableValidator,
        sshConfigDumper = sshConfigDumper,
        sshKeyResolver = sshKeyResolver,
        sshAgentConflictDetector = sshAgentConflictDetector,
        scope = this,
    )
    // Callers get only this pooled wrapper, so every connection request made through SshComponents
    // passes through it before reaching the underlying service.
    val sshConnectionService: SshConnectionService = PooledSshConnectionService(
        underlyingService = underlyingService,
    )
    val promptHandlerRegistry = WebSocketPromptHandlerRegistry()
    // The socket manager is used only by the tracker created next.
    val processSocketManager = ProcessSocketManager(this)
    val sshProcessTracker = SshProcessTracker(
        processSocketManager = processSocketManager,
        scope = this,
    )

    // The askpass handler exposed here is the delegate above, not AskpassHandlerImpl directly.
    return SshComponents(
        sshConnectionService = sshConnectionService,
        sshProcessTracker = sshProcessTracker,
        sshPromptHandlerRegistry = promptHandlerRegistry,
        askpassHandler = askpassHandlerDelegate,
    )
}
