/*
 * Runs `FrontendDownloader` against an in-process HTTP server. The server serves a small tar.gz
 * client archive, its sha256 checksum file, an armored PGP signature of that checksum, and a KEYS
 * file from test resources. `serveBuild` puts these at the paths `FrontendDownloadInfo` gives for
 * a build, and `requests` records every path asked for. The tests cover a full download, an
 * up-to-date second run, a corrupted archive and a missing build.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGenerator
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGeneratorConfiguration
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifier
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifierConfiguration
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FrontendDownloaderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Maps URL path to response body. Any path not in the map gets a 404.
     */
    private val served = ConcurrentHashMap<String, ByteArray>()
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Binds to loopback on a free port and starts at construction. JUnit creates a new instance
     * per test, so each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = served[exchange.requestURI.path]
            // A length of -1 tells `HttpServer` that the response has no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @AfterEach
    fun stopServer() = server.stop(0)

    private val config by lazy {
        FrontendDownloaderConfiguration("$baseUrl/cwm", dir.resolve("cache"), dir.resolve("tmp").createDirectories())
    }

    /**
     * Each call gives a fresh downloader. This shows that up-to-date checks rely on what is on
     * disk and not on in-memory state. The signature verifier fetches its keys from `/KEYS` on the
     * same server.
     */
    private fun downloader(): FrontendDownloader {
        val httpClientProvider = DefaultHttpClientProvider()
        return FrontendDownloader(
            config, httpClientProvider,
            SignatureVerifier(SignatureVerifierConfiguration(URI("$baseUrl/KEYS"), config.tempDirectory), httpClientProvider),
            ManifestGenerator(ManifestGeneratorConfiguration(modifiedDateInManifestIncluded = true)),
        )
    }

    // Serves a small client archive for the build with its checksum file, signature and KEYS; returns the archive's path
    private fun serveBuild(buildNumber: String): String {
        // Taking the path from `FrontendDownloadInfo` keeps the served URLs equal to the ones the
        // downloader requests.
        val path = FrontendDownloadInfo.build(buildNumber, config.cacheDirectory, config.tempDirectory, config).downloadUrl.path
        val archive = clientArchive()
        // Uses sha256sum's format: 64 lowercase hex characters (two per digest byte), a space, `*`
        // for binary mode, then the archive's file name.
        val checksum = "${MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }} *${path.substringAfterLast('/')}\n"
        served[path] = archive
        served["$path.sha256"] = checksum.toByteArray()
        // The signature covers the checksum file and not the archive. The archive is tied to it
        // only through the hash.
        served["$path.sha256.asc"] = sign(checksum.toByteArray())
        served["/KEYS"] = resource("KEYS")
        return path
    }

    private fun clientArchive(): ByteArray = ByteArrayOutputStream().also { bytes ->
        TarArchiveOutputStream(GZIPOutputStream(bytes)).use { tar ->
            val script = "#!/bin/sh\necho client\n".toByteArray()
            // Modes are octal: 40755 is a directory and 100755 a regular file, both rwxr-xr-x.
            tar.putArchiveEntry(TarArchiveEntry("bin/").apply { mode = "40755".toInt(8) })
            tar.closeArchiveEntry()
            tar.putArchiveEntry(TarArchiveEntry("bin/client.sh").apply { size = script.size.toLong(); mode = "100755".toInt(8) })
            tar.write(script)
            tar.closeArchiveEntry()
            // A relative symlink, so the extracted link should point at `bin/client.sh` and not at
            // an absolute path.
            tar.putArchiveEntry(TarArchiveEntry("client", TarArchiveEntry.LF_SYMLINK).apply { linkName = "bin/client.sh" })
            tar.closeArchiveEntry()
        }
    }.toByteArray()

    // Signs with the test signing key, which the project's master key certifies in KEYS
    private fun sign(data: ByteArray): ByteArray {
        val secretKey = PGPSecretKeyRing(PGPUtil.getDecoderStream(resource("signing.sec.asc").inputStream()), BcKeyFingerprintCalculator()).secretKey
        val generator = PGPSignatureGenerator(BcPGPContentSignerBuilder(secretKey.publicKey.algorithm, HashAlgorithmTags.SHA256), secretKey.publicKey)
        // `extractPrivateKey(null)` supplies no decryptor, so the resource key must be
        // unprotected. A binary-document signature signs the bytes exactly as given.
        generator.init(PGPSignature.BINARY_DOCUMENT, secretKey.extractPrivateKey(null))
        generator.update(data)
        return ByteArrayOutputStream().also { out -> ArmoredOutputStream(out).use { generator.generate().encode(it) } }.toByteArray()
    }

    /**
     * `!!` fails the test at once if a resource under `/pgp` is missing.
     */
    private fun resource(name: String): ByteArray = javaClass.getResourceAsStream("/pgp/$name")!!.readBytes()

    @Test
    fun `download verifies and extracts the archive, reporting each step`() = runBlocking {
        serveBuild("243.1")
        val events = downloader().download("243.1").toList()

        // Every step must be reported, in the enum's declaration order.
        val steps = events.filterIsInstance<FrontendDownloadEvent.Progress>().map { it.step }.distinct()
        assertEquals(FrontendDownloadStep.entries, steps)
        val installation = (events.last() as FrontendDownloadEvent.Success).installation.installationPath
        assertEquals("#!/bin/sh\necho client\n", installation.resolve("bin/client.sh").readText())
        assertTrue(installation.resolve("bin/client.sh").isExecutable())
        // The executable bit and the symlink's relative target both survive extraction.
        assertEquals(Path.of("bin/client.sh"), installation.resolve("client").readSymbolicLink())
        assertEquals(emptyList(), Files.list(config.tempDirectory).toList())
    }

    @Test
    fun `a second download is up to date and fetches nothing until the installation changes`() = runBlocking {
        serveBuild("243.2")
        val installation = (downloader().download("243.2").toList().last() as FrontendDownloadEvent.Success).installation
        // Cleared so that only the second run's requests are counted.
        requests.clear()

        val events = downloader().download("243.2").toList()
        // The second run reports only the existing-installation check and then success with the
        // same installation.
        assertEquals(listOf(FrontendDownloadEvent.Progress(FrontendDownloadStep.CHECKING_EXISTING_INSTALLATION), FrontendDownloadEvent.Success(installation)), events)
        assertEquals(emptyList(), requests)

        // Removing one file from the installation is enough for the next run to download again and
        // restore it.
        installation.installationPath.resolve("client").deleteExisting()
        downloader().download("243.2").toList()
        assertTrue(installation.installationPath.resolve("client").exists())
        assertTrue(requests.isNotEmpty())
    }

    @Test
    fun `a tampered archive fails verification and leaves no installation`() = runBlocking {
        val path = serveBuild("243.3")
        // Changes one byte in the middle after the checksum and signature were made. The signed
        // checksum stays valid, but the archive no longer matches it.
        served[path] = served[path]!!.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }

        assertFailsWith<FrontendDownloadException.ArchiveVerificationException> { downloader().download("243.3").toList() }
        // Passes when the cache directory was never created or is empty.
        assertFalse(config.cacheDirectory.exists() && Files.list(config.cacheDirectory).use { it.count() } > 0)
    }

    @Test
    fun `a missing build is not found`() = runBlocking<Unit> {
        // Only build 243.4 is served, so every request for 243.5 gets a 404.
        serveBuild("243.4")

        assertFailsWith<FrontendDownloadException.NotFoundException> { downloader().download("243.5").toList() }
    }
}
