/*
 * Runs the daemon's sign-in three times on the same temporary directory. It checks that a
 * signed-in account survives restarts through the keychain rather than the JSON database, and that
 * signing out removes the token until the next sign-in. A local sign-in server plays the account
 * host: the HTTP client rewrites requests for that host to it, and the browser object fetches the
 * sign-in page with the same client. Each daemon run sets up the transactor, the JSON storage, the
 * keychain sync and the sign-in handler, then cancels the sync when its body ends.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.JbAccount
import com.jetbrains.app.daemon.auth.authn.AccountInfo
import com.jetbrains.app.daemon.auth.authn.AuthNUserHandler
import com.jetbrains.app.daemon.auth.standin.signInStandIn
import com.jetbrains.app.daemon.entry.main.currentAgentCredentials
import com.jetbrains.app.daemon.entry.main.keychain.DaemonKeychain
import com.jetbrains.app.daemon.entry.main.keychain.handleKeychainSecrets
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.rhizome.withDaemonJsonStorage
import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.keychain.selectBackend
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.http.URLProtocol
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SignInTest {
  /**
   * Shared by all three daemon runs, so the database and keychain files carry over between them.
   */
  private val dir = Files.createTempDirectory("signin")
  private val standIn = signInStandIn(0, "jdoe", "Jane Doe", "jane@example.org")
  /**
   * Port 0 lets the server pick a free port; the first connector's resolved port is where
   * rewritten requests go.
   */
  private val standInPort = runBlocking { standIn.engine.resolvedConnectors().first().port }

  /** The daemon's HTTP client, with requests to the account host sent to the stand-in on this machine. */
  private val client = HttpClient().apply {
    plugin(HttpSend).intercept { request ->
      if (request.url.host == URI(authHost).host) {
        request.url.protocol = URLProtocol.HTTP
        request.url.host = "127.0.0.1"
        request.url.port = standInPort
      }
      execute(request)
    }
  }

  /** The browser: opens the page and follows its redirect back to the daemon. */
  private val browser = object : SystemUriLauncher {
    override suspend fun launchUri(uri: URI) {
      client.get(uri.toString())
    }
  }

  /** One run of the daemon's database, keychain and sign-in, as the start-up joins them. */
  private fun daemon(body: suspend (AuthNUserHandler) -> Unit) = runBlocking {
    withTimeout(30.seconds) { runDaemon(body) }
  }

  private suspend fun runDaemon(body: suspend (AuthNUserHandler) -> Unit) {
    withTransactor(LeaderTransactorMiddleware()) {
      // The secret type must be registered before the storage loads entities that use it.
      change { register(UuidStringSecret) }
      withDaemonJsonStorage(dir.resolve("db.json"), daemonStorageKey) { scope ->
        val keychain = DaemonKeychain(selectBackend(dir.toFile()))
        // Starts writing secrets to the keychain in the storage scope. It is cancelled and joined
        // after the body, so the storage block can end.
        val sync = scope.handleKeychainSecrets(keychain, UuidStringSecret)
        body(initAuthN(object : HttpClientProvider { override fun httpClient() = client }, scope, browser, keychain))
        sync.cancelAndJoin()
      }
    }
  }

  /**
   * The test expects the keychain backend to keep its data in this file, and checks only whether
   * the text contains `idToken`.
   */
  private val keychainFile = dir.resolve("keychain.json")

  private suspend fun untilKeychain(condition: (String) -> Boolean) {
    // Polls every 10 ms, treating a missing file as empty, because the sync writes the keychain
    // after the sign-in call returns; the 30 s timeout in `daemon` bounds the wait.
    while (!condition(if (keychainFile.exists()) keychainFile.readText() else "")) delay(10)
  }

  @AfterTest
  fun stop() {
    standIn.stop(0, 0)
  }

  @Test
  fun `a sign-in survives a restart, and signing out clears the keychain until the next sign-in`() {
    // The expected user id is the name-based UUID of the login name.
    val account = AccountInfo(UUID.nameUUIDFromBytes("jdoe".toByteArray()).toString(), "Jane Doe", "jdoe", "jane@example.org")
    daemon {
      assertEquals(account, it.logIn())
      untilKeychain { "idToken" in it }
      // what the daemon pushes to a connected agent
      val credentials = currentAgentCredentials(EmptyCoroutineContext)!!
      assertEquals(JbAccount(account.userId, "Jane Doe", "jdoe", "jane@example.org"), credentials.account)
      assertEquals("Bearer ${credentials.token.idToken}", credentials.token.header)
    }
    // After the first run, the token must be found only in the keychain, never in the JSON
    // database.
    assertFalse("idToken" in dir.resolve("db.json").readText())
    daemon {
      // A fresh run reads the account back without a new sign-in.
      assertEquals(account, it.currentUser())
      it.logOut()
      untilKeychain { "idToken" !in it }
      assertNull(it.currentUser())
      assertEquals(account, it.logIn())
      untilKeychain { "idToken" in it }
    }
    // The third run shows that signing in again after signing out also survives a restart.
    daemon { assertEquals(account, it.currentUser()) }
  }
}
