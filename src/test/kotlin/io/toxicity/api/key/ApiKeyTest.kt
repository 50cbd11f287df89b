/*
 * Tests issuing, encoding, reading back and refusing API keys, using two RSA key pairs generated
 * once in the companion. Keys are issued through issue(), which wraps ApiKey.create, and read back
 * through ServiceApiKey with the Base64 public key of the first pair. signed() builds an encoded
 * key by hand in the same data:signature layout, so a test can supply any data text with a valid
 * signature from either pair. Some tests check the layout with the JDK's own Base64 and
 * NONEwithRSA classes, without going through ApiKey.
 */
package io.toxicity.api.key

import io.matthewnelson.encoding.core.EncodingException
import io.toxicity.api.key.ApiKey.Companion.createApiKey
import io.toxicity.crypto.core.scope.CryptoKeyScope
import io.toxicity.crypto.rsa.RSAKey
import java.security.GeneralSecurityException
import java.security.InvalidParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import org.kotlincrypto.hash.sha3.SHA3_256

class ApiKeyTest {

    /**
     * A second Property subclass, used to show that equal encodings in different classes are not
     * equal.
     */
    private class Role(encoding: String) : ApiKey.Property(encoding)

    private class FailingDecoderApiKey(encodedApiKey: String, publicKey: String) : ApiKey<Permission>(
        encodedApiKey,
        publicKey,
        object : ApiKey.Property.Decoder<Permission>() {
            /**
             * Every decode throws, to test how ApiKey reports a decoder failure.
             */
            override fun decode(encoding: String): Permission = throw IllegalStateException("unknown $encoding")
        },
    )

    /**
     * Defaults give a valid key from the first pair, listing properties and extras in a non-sorted
     * order so ordering checks mean something.
     */
    private fun issue(
        keyId: String = "service-1",
        properties: Set<Permission> = setOf(Permission.WRITE, Permission.READ),
        daysUntilExpiry: Int = 30,
        extras: Set<String> = setOf("team: billing", "region: eu"),
        privateKey: ByteArray = pair.private.encoded,
        clear: Boolean = false,
    ): ApiKey<Permission> = ApiKey.create(
        privateKey = privateKey,
        clear = clear,
        keyId = keyId,
        properties = properties,
        daysUntilExpiry = daysUntilExpiry,
        extras = extras,
    )

    /**
     * Hashes the UTF-8 text with SHA3-256 and signs that hash with NONEwithRSA, then returns
     * Base64(text) + ":" + Base64(signature). Data text that is malformed or altered still carries
     * a valid signature, so a test can separate layout faults from signature faults.
     */
    private fun signed(text: String, privateKey: ByteArray = pair.private.encoded): String {
        val bytes = text.encodeToByteArray()
        val signature = CryptoKeyScope.newScope {
            RSAKey.Private.of(this, privateKey, clear = false).sign(SHA3_256().digest(bytes))
        }
        return Base64.getEncoder().encodeToString(bytes) + ":" + signature.base64()
    }

    @Test
    fun issuesDataInTheOrderGiven() {
        val key = CryptoKeyScope.newScope {
            RSAKey.Private.of(this, pair.private.encoded, clear = false).createApiKey(
                keyId = "service-1",
                properties = setOf(Permission.WRITE, Permission.READ),
                daysUntilExpiry = 30,
                extras = setOf("team: billing", "region: eu"),
            )
        }

        assertEquals("service-1", key.data.keyId)
        assertEquals(listOf(Permission.WRITE, Permission.READ), key.data.properties.toList())
        assertEquals(listOf("team: billing", "region: eu"), key.data.extras.toList())
        assertEquals(Instant.parse(key.data.createdAt) + 30.days, Instant.parse(key.data.expiresAt))
        assertTrue(key.data.uuid.isNotBlank())
    }

    @Test
    fun encodedIsSignedDataColonSignature() {
        val key = issue()
        val (data, signature) = key.encoded().split(':')
        // The MIME decoder skips line breaks, which the signature text may contain.
        val mime = Base64.getMimeDecoder()
        // NONEwithRSA over a SHA3-256 digest mirrors how RSAKey.Private signs, so this verifies
        // the key without ApiKey.
        val verifier = Signature.getInstance("NONEwithRSA")
        verifier.initVerify(pair.public)
        verifier.update(MessageDigest.getInstance("SHA3-256").digest(mime.decode(data)))

        assertEquals(key.data.toString(), mime.decode(data).decodeToString())
        assertContentEquals(mime.decode(key.signature()), mime.decode(signature))
        assertTrue(verifier.verify(mime.decode(signature)))
    }

    @Test
    fun readsBackWhatWasIssued() {
        val issued = issue()
        val read = ServiceApiKey(encodedApiKey = issued.encoded(), publicKey = publicKey)

        assertEquals(issued.data.toString(), read.data.toString())
        assertEquals(listOf(Permission.WRITE, Permission.READ), read.data.properties.toList())
    }

    @Test
    fun decodesDataWithoutVerifying() {
        val key = issue()

        assertEquals(key.data.toString(), ApiKey.Data.decodeToString(key.encoded()))
    }

    @Test
    fun newKeyIsNotExpired() {
        val data = issue().data

        assertFalse(data.isExpired)
        // A range, not an exact value, because some time passes between creation and this check.
        assertTrue(data.expiresIn() in 29.days..30.days)
        // One millisecond before createdAt counts as earlier; the last test shows createdAt itself
        // does not, so the comparison is strict.
        assertTrue(data.wasCreatedAfter(Instant.parse(data.createdAt).toEpochMilliseconds() - 1))
    }

    @Test
    fun propertyShowsItsClassAndEqualsOnlyItsOwnClass() {
        // The text names the nested class as Outer.Inner, followed by the encoding.
        assertEquals("ApiKeyTest.Role[encoding=read]", Role("read").toString())
        assertEquals(Permission.READ, Permission.Decoder.decode("read"))
        // Both encode "read", but equality also requires the same class.
        assertNotEquals<ApiKey.Property>(Permission.READ, Role("read"))
    }

    @Test
    fun toStringShowsDataAndSignatureIndented() {
        val key = issue()
        val data = """
            keyId: service-1
            uuid: ${key.data.uuid}
            properties: [
                write
                read
            ]
            extras: [
                team: billing
                region: eu
            ]
            createdAt: ${key.data.createdAt}
            expiresAt: ${key.data.expiresAt}
        """.trimIndent()
        // Each line of the signature starts on a new line indented by four spaces, to match the
        // nesting inside "Signature: [ ... ]".
        val signature = key.signature().lines().joinToString(separator = "") { "\n    $it" }

        assertEquals(data, key.data.toString())
        assertEquals("Data: [\n${data.prependIndent("    ")}\n]\nSignature: [$signature\n]", key.toString())
    }

    @Test
    fun keyReadBackEqualsKeyIssued() {
        val issued = issue()
        val read = ServiceApiKey(encodedApiKey = issued.encoded(), publicKey = publicKey)
        // The same data text is signed with the other pair and verified with that pair's public
        // key. The data matches, but the signature differs.
        val resigned = ServiceApiKey(
            encodedApiKey = signed(issued.data.toString(), privateKey = other.private.encoded),
            publicKey = Base64.getEncoder().encodeToString(other.public.encoded),
        )

        assertEquals<ApiKey<*>>(issued, read)
        assertEquals(issued.hashCode(), read.hashCode())
        assertEquals(issued.data, resigned.data)
        // Key equality covers the signature, not only the data.
        assertNotEquals<ApiKey<*>>(issued, resigned)
    }

    @Test
    fun issuingRejectsBadParameters() {
        // Refused in turn: a blank key id, a key id with a space, zero days, a blank extra, and an
        // extra with a line break.
        assertFailsWith<InvalidParameterException> { issue(keyId = " ") }
        assertFailsWith<InvalidParameterException> { issue(keyId = "service 1") }
        assertFailsWith<InvalidParameterException> { issue(daysUntilExpiry = 0) }
        assertFailsWith<InvalidParameterException> { issue(extras = setOf(" ")) }
        assertFailsWith<InvalidParameterException> { issue(extras = setOf("a\nb")) }
    }

    @Test
    fun issuingClearsThePrivateKeyAndCapsExpiry() {
        val privateKey = pair.private.encoded
        // clear = true should zero the caller's array. Int.MAX_VALUE days is expected to be capped
        // at DISTANT_FUTURE.
        val key = issue(privateKey = privateKey, clear = true, daysUntilExpiry = Int.MAX_VALUE)

        assertTrue(privateKey.all { it == 0.toByte() })
        assertEquals(Instant.DISTANT_FUTURE, Instant.parse(key.data.expiresAt))
    }

    @Test
    fun readingRejectsABadLayout() {
        val text = issue().data.toString()

        // Refused in turn: text with no ':' delimiter, a renamed field, and text missing its last
        // line, which is the expiresAt line.
        assertFailsWith<EncodingException> { ServiceApiKey(encodedApiKey = "no delimiter", publicKey = publicKey) }
        assertFailsWith<EncodingException> {
            ServiceApiKey(encodedApiKey = signed(text.replace("createdAt: ", "created: ")), publicKey = publicKey)
        }
        assertFailsWith<EncodingException> {
            ServiceApiKey(encodedApiKey = signed(text.substringBeforeLast('\n')), publicKey = publicKey)
        }
    }

    @Test
    fun readingRejectsWhatDoesNotVerify() {
        val encoded = issue().encoded()
        val altered = ApiKey.Data.decodeToString(encoded).replace("service-1", "service-2")
        // Keeps the ':' and the original signature, to attach them to the edited data.
        val signature = encoded.substring(encoded.indexOf(':'))

        assertFailsWith<GeneralSecurityException> {
            // Refused in turn: a key signed by the other pair, edited data with its original
            // signature, and the edited text signed by the first pair.
            ServiceApiKey(encodedApiKey = issue(privateKey = other.private.encoded).encoded(), publicKey = publicKey)
        }
        assertFailsWith<GeneralSecurityException> {
            ServiceApiKey(encodedApiKey = Base64.getEncoder().encodeToString(altered.encodeToByteArray()) + signature, publicKey = publicKey)
        }
        assertFailsWith<GeneralSecurityException> { ServiceApiKey(encodedApiKey = signed(altered), publicKey = publicKey) }
    }

    @Test
    fun decoderFailureSurfacesAsIllegalArgument() {
        val e = assertFailsWith<IllegalArgumentException> {
            FailingDecoderApiKey(encodedApiKey = issue().encoded(), publicKey = publicKey)
        }

        // The decoder's IllegalStateException is kept as the cause.
        assertIs<IllegalStateException>(e.cause)
    }

    @Test
    fun emptyPropertiesAndExtrasComeBackEmpty() {
        val read = ServiceApiKey(encodedApiKey = issue(properties = emptySet(), extras = emptySet()).encoded(), publicKey = publicKey)

        assertTrue(read.data.properties.isEmpty())
        assertTrue(read.data.extras.isEmpty())
    }

    @Test
    fun keyIssuedInThePastIsExpired() {
        // A clock two days behind, so a one-day expiry ended a day ago.
        val past = object : Clock {
            override fun now(): Instant = Clock.System.now() - 2.days
        }
        val data = ApiKey.Data.create(
            keyId = "service-1",
            properties = emptySet<Permission>(),
            daysUntilExpiry = 1,
            extras = emptySet(),
            clock = past,
        )

        assertTrue(data.isExpired)
        assertTrue(data.expiresIn().isNegative())
        assertFalse(data.wasCreatedAfter(Instant.parse(data.createdAt).toEpochMilliseconds()))
    }

    private companion object {
        /**
         * Two separate 2048-bit pairs: other provides the wrong signer or verifier.
         */
        val pair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val other: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        /**
         * Base64 of the X.509 DER encoding, the form RSAKey.Public.of reads.
         */
        val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded)
    }
}
