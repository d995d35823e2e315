/*
 * Forwards an SSH askpass request to the local daemon and prints the daemon's answer to standard
 * output. sshAskpassMain runs innerMain inside a logger named "ssh-askpass" and turns any error
 * into a failure exit. innerMain checks the arguments and the install location, then calls
 * ensureDaemonRunning and serviceClient inside runBlocking. It then POSTs the session id and the
 * prompt as JSON to the internal askpass endpoint.
 */
@file:JvmName("SshAskpass")

package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val LOG = Logger.tag("ssh-askpass")

internal const val SSH_ASKPASS_LAUNCH_ARG = "sshAskpass"

fun sshAskpassMain(args: Array<String>) {
  try {
    withLogger(logName = "ssh-askpass") {
      // Errors from innerMain are logged here first; the outer catch only prints a stack trace
      // when the logging path itself fails.
      runCatching { innerMain(args) }.getOrElse {
        LOG.error(it)
        exitProcess(DaemonExitCode.FAILURE)
      }
    }
  }
  catch (t: Throwable) {
    t.printStackTrace()

    exitProcess(DaemonExitCode.FAILURE)
  }
}

private fun innerMain(args: Array<String>) {
  LOG.info("JetBrains Daemon SSH Askpass Handler v${DaemonVersion.CURRENT_STRING}\n${DaemonPaths.debugInfo()}")

  // Example: the arguments ["sshAskpass", "abc"] have size 2, so the process exits with
  // INVALID_ARGS.
  if (args.size < 3) {
    LOG.error("Expecting 3 arguments, got ${args.size}")
    exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
  }

  if (args[0] != SSH_ASKPASS_LAUNCH_ARG) {
    LOG.error("The first argument must be '$SSH_ASKPASS_LAUNCH_ARG'")
    exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
  }

  if (!isCurrentlyInstalled) {
    val message = "The daemon must be run from ${DaemonPaths.currentDaemonExecutable}"
    println(message)
    exitProcess(DaemonExitCode.Launcher.UNKNOWN_LOCATION)
  }

  val sessionId = args[1]
  // Everything after the session id is joined with single spaces, so ["Password", "for", "host:"]
  // becomes "Password for host:".
  val prompt = args.drop(2).joinToString(" ")

  val answer = runBlocking {
    ensureDaemonRunning()
    val client = serviceClient()

    val response = client.post {
      url("/internal/sshAskpass")
      setBody(
        buildJsonObject {
          put("sessionId", sessionId)
          put("prompt", prompt)
        }.toString()
      )
      contentType(ContentType.Application.Json)
    }

    // Any status other than 200 counts as a failure, including other 2xx codes, and nothing is
    // printed.
    if (response.status != HttpStatusCode.OK) {
      LOG.error("Call to askpass service failed: ${response.status}")
      exitProcess(DaemonExitCode.FAILURE)
    }

    return@runBlocking response.body<String>()
  }

  // The response body is printed exactly as received, as the askpass answer.
  println(answer)
  exitProcess(DaemonExitCode.SUCCESS)
}
