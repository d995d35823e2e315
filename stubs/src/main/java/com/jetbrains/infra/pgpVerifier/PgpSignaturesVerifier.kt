// Replacement for the outside library com.jetbrains.infra.pgpVerifier (no registry serves it): checks a detached
// PGP signature by a key that a trusted master key certifies, and a SHA-256 checksum file signed that way.
// The OpenPGP work is handed on to BouncyCastle (org.bouncycastle:bcpg-jdk18on).
package com.jetbrains.infra.pgpVerifier

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider

/**
 * Checks a detached OpenPGP signature with BouncyCastle, and accepts a signing key only when its
 * primary key is the trusted master key or carries a valid master-key certification on one of its
 * user IDs; a subkey also needs a binding signature from that primary. Signatures are tried in
 * list order, each skipped or failing one is reported through the logger's info, and the first
 * valid one returns. The checksum verifier checks the signature over the checksum file's raw bytes
 * first, then compares the listed hex digest, ignoring case, with the SHA-256 streamed from the
 * file.
 */
interface PgpSignaturesVerifierLogger {
    fun info(message: String)
}

class PgpSignaturesVerifier(private val logger: PgpSignaturesVerifierLogger) {
    /**
     * Returns when [signature] holds a valid detached signature over [data] by a key from [untrustedPublicKeyRing]
     * whose primary key [trustedMasterKey] is or certifies; throws [PGPException] otherwise.
     */
    fun verifySignature(data: ByteArray, signature: InputStream, untrustedPublicKeyRing: InputStream, trustedMasterKey: InputStream) {
        val master = PGPPublicKeyRing(PGPUtil.getDecoderStream(trustedMasterKey), BcKeyFingerprintCalculator()).publicKey
        val keyRings = PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(untrustedPublicKeyRing), BcKeyFingerprintCalculator())
        val signatures = BcPGPObjectFactory(PGPUtil.getDecoderStream(signature)).nextObject() as? PGPSignatureList
            ?: throw PGPException("No detached signature found")
        for (sig in signatures) {
            val keyId = "%016X".format(sig.keyID)
            val ring = keyRings.getPublicKeyRing(sig.keyID)
            if (ring == null) {
                logger.info("Signing key $keyId is not in the key ring")
                continue
            }
            val key = ring.getPublicKey(sig.keyID)
            if (!isCertified(ring.publicKey, key, master)) {
                logger.info("Signing key $keyId is not certified by the master key")
                continue
            }
            sig.init(BcPGPContentVerifierBuilderProvider(), key)
            sig.update(data)
            if (sig.verify()) {
                logger.info("Valid signature by key $keyId")
                return
            }
            logger.info("Signature by key $keyId does not match the data")
        }
        throw PGPException("No valid signature by a key certified by the master key")
    }

    private fun isCertified(primary: PGPPublicKey, key: PGPPublicKey, master: PGPPublicKey): Boolean {
        val primaryTrusted = primary.fingerprint.contentEquals(master.fingerprint) ||
            primary.userIDs.asSequence().any { userId ->
                primary.getSignaturesForID(userId)?.asSequence().orEmpty().any { sig ->
                    sig.keyID == master.keyID && sig.isCertification &&
                        verifies(sig, master) { sig.verifyCertification(userId, primary) }
                }
            }
        return primaryTrusted && (key == primary ||
            key.getSignaturesOfType(PGPSignature.SUBKEY_BINDING).asSequence().any { sig ->
                sig.keyID == primary.keyID && verifies(sig, primary) { sig.verifyCertification(primary, key) }
            })
    }

    private fun verifies(sig: PGPSignature, signer: PGPPublicKey, check: () -> Boolean): Boolean = try {
        sig.init(BcPGPContentVerifierBuilderProvider(), signer)
        check()
    } catch (e: PGPException) {
        false
    }
}

class Sha256ChecksumSignatureVerifier(private val verifier: PgpSignaturesVerifier) {
    /**
     * Checks that [checksumFile] (lines `<sha256 hex> [*]<file name>`) carries the detached signature [signatureFile]
     * by a key trusted through [trustedMasterKey], and that it lists the SHA-256 of [file] under [expectedFileName].
     */
    fun verifyChecksumAndSignature(
        file: Path,
        signatureFile: Path,
        checksumFile: Path,
        expectedFileName: String,
        untrustedPublicKeyRing: InputStream,
        trustedMasterKey: InputStream,
    ) {
        val checksums = Files.readAllBytes(checksumFile)
        Files.newInputStream(signatureFile).use { verifier.verifySignature(checksums, it, untrustedPublicKeyRing, trustedMasterKey) }
        val expected = String(checksums, Charsets.UTF_8).lineSequence()
            .map { it.trim().split(Regex("\\s+\\*?"), limit = 2) }
            .firstOrNull { it.size == 2 && it[1] == expectedFileName }?.get(0)
            ?: throw IllegalStateException("$checksumFile holds no checksum for $expectedFileName")
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(Files.newInputStream(file), digest).use { it.transferTo(java.io.OutputStream.nullOutputStream()) }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual.equals(expected, ignoreCase = true)) { "SHA-256 of $file is $actual, expected $expected" }
    }
}
