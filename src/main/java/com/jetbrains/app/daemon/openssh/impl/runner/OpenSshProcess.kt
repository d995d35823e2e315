/*
 * Starts an ssh process as soon as the object is built, exposes its stdout and stderr as string
 * flows, and offers ways to write to its stdin and end it. A coroutine in the given scope parses
 * stderr into SshEvents and publishes them on a finish-marked shared flow. A second coroutine
 * collects that flow with OpenSshProcessErrorCollector. When unreadable keys are known, an
 * authentication error is held back until key permission errors have been emitted, and an agent
 * conflict is always emitted last. awaitErrors joins the collecting job before it reads
 * errorStateFlow.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ForwardedPort
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshEvent.SshErrorEvent
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.SshEventParser
import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.SshError.AuthenticationError
import com.jetbrains.app.ssh.SshError.KeyPermissionDenied
import com.jetbrains.app.ssh.SshError.SshAgentConflict
import com.jetbrains.app.ssh.SshProcess
import com.jetbrains.app.ssh.util.FinishMarkedSharedFlow
import com.jetbrains.app.ssh.util.InputStreamRepeatableFlow

import java.io.InputStream

import kotlin.time.Instant
import kotlin.time.toKotlinInstant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

/**
 * The class is used to work with ssh command runs.
 *
 * @param id Unique ssh command run id.
 * @param command ssh command was run.
 * @property promptHandler A handler to decide how to answer a host key prompt.
 * @property dynamicForwardingPort The local port on which a SOCKS proxy is listening, if any.
 * @param scope The parent scope where coroutines will be started using [CoroutineScope.launch].
 * */
class OpenSshProcess(
    override val id: String,
    override val command: Array<String>,
    val promptHandler: SshPromptHandler,
    override val dynamicForwardingPort: Int?,
    private val localForwardingPorts: List<ForwardedPort>,
    processBuilder: ProcessBuilder,
    internal val sshAgentConflict: SshAgentConflict?,
    scope: CoroutineScope,
    internal val unreadableKeys: List<String>
) : SshProcess {
    /**
     * The process starts inside the constructor, so a failure from start() is thrown to whoever
     * builds this object.
     */
    private val process = processBuilder.start()

    val pid: Long = process.pid()
    /**
     * This is null when the operating system does not report the start time.
     */
    val startInstant: Instant? =
        process.toHandle().info().startInstant().orElse(null)?.toKotlinInstant()

    /**
     * The streams are read in GlobalScope, so cancelling the caller's scope does not stop the
     * reading.
     */
    private val stdout = InputStreamRepeatableFlow(GlobalScope, "${process.pid()} stdout", process.inputStream)
    private val stderr = InputStreamRepeatableFlow(GlobalScope, "${process.pid()} stderr", process.errorStream)

    override suspend fun getOutput(): Flow<String> = stdout.flow

    override suspend fun getErrorOutput(): Flow<String> = stderr.flow

    override val isFinished: Boolean
        get() = !process.isAlive

    /**
     * Suspends until the process exits without blocking a thread, then returns its exit code.
     */
    override suspend fun awaitFinished(): Int = process.onExit().await().exitValue()

    /**
     * Gets input from [input] and sends it to process.
     */
    override fun consumeInput(input: InputStream) {
        process.let {
            // Copies in 16 KiB chunks and blocks the calling thread. It flushes after each chunk
            // so ssh gets the input at once, and it returns at end of stream without closing
            // stdin.
            val buffer = ByteArray(16384)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) {
                    return
                }
                it.outputStream.write(buffer, 0, read)
                it.outputStream.flush()
            }
        }
    }

    override fun consumeInput(array: ByteArray) {
        process.let {
            it.outputStream.write(array)
            it.outputStream.flush()
        }
    }

    /**
     * Closing stdin sends end-of-file to ssh.
     */
    override suspend fun closeInput() {
        process.outputStream.close()
    }

    override fun close(forcefully: Boolean) {
        if (forcefully) {
            // destroyForcibly kills the process outright, while destroy asks it to terminate
            // normally.
            process.toHandle().destroyForcibly()
        } else {
            process.toHandle().destroy()
        }
    }

    internal val eventSharedFlow =
        FinishMarkedSharedFlow<SshEvent>(20)

    val events: Flow<SshEvent>
        get() = eventSharedFlow.flow

    internal val errorStateFlow = MutableStateFlow<List<SshError>>(emptyList())

    override val errors
        get() = errorStateFlow.asStateFlow()

    override suspend fun awaitErrors(): List<SshError> {
        // Joining first means every event, including those emitted after stderr ends, has been
        // collected before the list is read.
        errorJob.join()
        return errorStateFlow.value
    }

    /**
     * Property initializers run in declaration order, so this must stay below eventSharedFlow and
     * errorStateFlow. The collector is then launched before the parsing coroutine in init.
     */
    private val errorJob =
        launchErrorJob(scope)

    init {
        scope.launch {
            try {
                // While unreadable keys are known, an authentication error is held back so that
                // the key permission errors are emitted before it.
                var heldAuthError: SshErrorEvent? = null
                // With unreadableKeys [a, b], an AuthenticationError yields
                // KeyPermissionDenied(a), KeyPermissionDenied(b), then the auth error. If several
                // arrive, only the last is kept.
                SshEventParser.toEventFlow(getErrorOutput())
                    .collect { event ->
                        if (event is SshErrorEvent &&
                            event.error is AuthenticationError &&
                            unreadableKeys.isNotEmpty()
                        ) {
                            heldAuthError = event // emit later, after synthesized errors
                        } else {
                            eventSharedFlow.onNext(event)
                        }
                    }
                heldAuthError?.let { bare ->
                    unreadableKeys.forEach { path ->
                        eventSharedFlow.onNext(SshErrorEvent(KeyPermissionDenied(path)))
                    }
                    eventSharedFlow.onNext(bare)
                }
                sshAgentConflict?.also { error ->
                    eventSharedFlow.onNext(
                        SshErrorEvent(error)
                    )
                }
            } finally {
                // Runs even on failure or cancellation, so collectors of the shared flow still see
                // the finish and awaitErrors can return.
                eventSharedFlow.onFinish()
            }
        }
    }

    private fun launchErrorJob(scope: CoroutineScope): Job = scope.launch {
        // errorJob completes only when this collection returns, and awaitErrors relies on that.
        eventSharedFlow.flow.collect(OpenSshProcessErrorCollector(this@OpenSshProcess))
    }
}
