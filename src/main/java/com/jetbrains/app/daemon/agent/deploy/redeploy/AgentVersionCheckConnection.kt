/*
 * The byte streams of one probe connection; closing it releases that connection.
 */
package com.jetbrains.app.daemon.agent.deploy.redeploy

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

interface AgentVersionCheckConnection : Closeable {
  val input: InputStream
  val output: OutputStream
}
