/*
 * Builds and checks signed API keys: a line-based text record (key id, uuid, properties, extras,
 * creation and expiry instants) is Base64-encoded and joined by ':' to an RSA signature over the
 * SHA3-256 hash of that text. To create a key, the companion functions run Data.create, which
 * validates input and derives a SHA3-224 uuid from the fields. Data.toString then renders the
 * text, and the private key signs its hash. To read a key, the constructor splits at the first ':'
 * and verifies the signature with the public key first. Only then does toApiKeyData parse the
 * lines and recompute the uuid. Property subclasses are stored as one-line encodings that a
 * caller-supplied Property.Decoder turns back into typed values.
 */
package io.toxicity.api.key

import io.matthewnelson.encoding.base32.Base32Crockford
import io.matthewnelson.encoding.base64.Base64
import io.matthewnelson.encoding.core.Decoder.Companion.decodeToByteArray
import io.matthewnelson.encoding.core.Encoder.Companion.encodeToString
import io.matthewnelson.encoding.core.EncodingException
import io.matthewnelson.encoding.core.use
import io.matthewnelson.encoding.core.util.LineBreakOutFeed
import io.matthewnelson.immutable.collections.toImmutableSet
import io.toxicity.api.key.ApiKey.Data.Companion.toApiKeyData
import io.toxicity.crypto.core.scope.CryptoKeyScope
import io.toxicity.crypto.rsa.RSAKey
import io.toxicity.crypto.rsa.RSASignature
import java.nio.charset.CharacterCodingException
import java.security.GeneralSecurityException
import java.security.InvalidParameterException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import org.kotlincrypto.hash.sha3.SHA3_224
import org.kotlincrypto.hash.sha3.SHA3_256

/**
 * Both routes to an instance keep data, _data and _signature consistent: either the verifying
 * constructor or createApiKey, which has just signed the bytes it passes in.
 */
public open class ApiKey<P: ApiKey.Property> {

    @JvmField
    public val data: Data<P>
    /**
     * Exact UTF-8 bytes the signature covers; kept so encoded() re-emits the signed bytes rather
     * than re-rendering data.
     */
    private val _data: ByteArray
    private val _signature: RSASignature

    /**
     * Reorders its arguments to reach the private verifying constructor; both take the same three
     * parameter types, so only the order tells them apart.
     */
    @Throws(GeneralSecurityException::class)
    protected constructor(
        encodedApiKey: String,
        publicKey: String,
        decoder: Property.Decoder<P>,
    ): this(decoder, encodedApiKey, publicKey)

    /**
     * Used only by createApiKey, which has just produced the signature over _data, so no
     * verification happens here.
     */
    private constructor(
        data: Data<P>,
        _data: ByteArray,
        _signature: RSASignature,
    ) {
        this.data = data
        this._data = _data
        this._signature = _signature
    }

    @Throws(EncodingException::class, IllegalArgumentException::class, GeneralSecurityException::class)
    private constructor(
        decoder: Property.Decoder<P>,
        encodedApiKey: String,
        publicKey: String,
    ) {
        // Base64 output never contains ':', so the first ':' always separates the data part from
        // the signature part.
        val i = encodedApiKey.indexOf(':')

        if (i == -1) {
            throw EncodingException("encodedApiKey does not contain delimiter char[:]")
        }

        // View of the encoded data portion, before the delimiter
        _data = object : CharSequence {
            // Length i covers indices 0 until i, so the delimiter itself is left out of the
            // decoded data.
            override val length: Int = i
            override fun get(index: Int): Char = encodedApiKey[index]
            override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = error("")
        }.decodeToByteArray(Base64.Default)

        // View of the encoded signature portion, after the delimiter
        val base64 = object : CharSequence {
            // Skips the prefix and the delimiter; for "abcd:wxyz", i is 4, length is 9 - 4 - 1 =
            // 4, and get(0) reads index 5.
            override val length: Int = encodedApiKey.length - i - 1
            override fun get(index: Int): Char = encodedApiKey[i + 1 + index]
            override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = error("")
        }

        _signature = RSASignature.of(base64)

        // The signature is checked against the SHA3-256 digest of the decoded data bytes, the same
        // digest createApiKey signs; a wrong key or any altered byte throws here before a single
        // field is parsed.
        CryptoKeyScope.newScope {
            val key = RSAKey.Public.of(this, publicKey)
            val hash = SHA3_256().digest(_data)

            if (!key.verify(_signature, hash)) {
                throw GeneralSecurityException("Invalid RSA Signature")
            }
        }

        // Parsing runs only after verification has passed, and can still throw EncodingException,
        // IllegalArgumentException from the decoder, or GeneralSecurityException on a uuid
        // mismatch.
        data = _data.toApiKeyData(decoder)
    }

    /**
     * Base for caller-defined values that are stored in a key as a single text line; the init
     * checks ensure that line fits Data's line format and can be UTF-8 encoded for hashing.
     */
    public abstract class Property @Throws(IllegalArgumentException::class) protected constructor(
        @JvmField public val encoding: String,
    ) {

        init {
            // qualifiedName is null for anonymous and local classes, so both are rejected.
            require(this::class.qualifiedName != null) { "Property cannot be an anonymous object" }
            require(encoding.isNotBlank()) { "encoding cannot be blank" }
            // A line break would split the encoding across lines of the Data text, and parsing
            // would then read it as separate lines.
            require(encoding.indexOfFirst { it == '\n' || it == '\r' } == -1) {
                "encoding cannot contain multiple lines"
            }
            // Rejecting invalid sequences here keeps uuid() and createApiKey from failing on their
            // strict UTF-8 encoding later.
            require(try { encoding.encodeToByteArray(throwOnInvalidSequence = true); true } catch (_: CharacterCodingException) { false }) {
                "encoding cannot contain invalid UTF-8 characters or sequences"
            }
        }

        /**
         * Turns one stored encoding line back into a P while parsing. Any throwable other than
         * IllegalArgumentException is wrapped into one by toApiKeyData.
         */
        public abstract class Decoder<P: Property> protected constructor() {
            @Throws(IllegalArgumentException::class)
            public abstract fun decode(encoding: String): P
        }

        /**
         * Equality requires the exact same runtime class and the same encoding, so two subclasses
         * sharing an encoding stay distinct in a Set; equals is final so that every subclass keeps
         * this rule.
         */
        final override fun equals(other: Any?): Boolean {
            if (other !is Property) return false
            if (other::class != this::class) return false
            return other.encoding == this.encoding
        }

        final override fun hashCode(): Int {
            var result = 17
            result = 31 * result + this::class.hashCode()
            result = 31 * result + encoding.hashCode()
            return result
        }

        /**
         * Drops the package by starting at the first uppercase character: "a.b.Perm" gives
         * "Perm[encoding=x]" and "a.b.Outer.Inner" gives "Outer.Inner[encoding=x]"; with no
         * uppercase character it falls back to "ApiKey.Property".
         */
        override fun toString(): String {
            val id = this::class.qualifiedName
                ?.indexOfFirst { it.isUpperCase() }
                ?.let { if (it == -1) null else this::class.qualifiedName?.substring(it) }
                ?: "ApiKey.Property"

            return "$id[encoding=$encoding]"
        }
    }

    /**
     * Fields are kept as the exact strings that were rendered and hashed, so toString reproduces
     * the text the uuid and signature were derived from.
     */
    public class Data<P: Property> private constructor(
        @JvmField public val keyId: String,
        @JvmField public val uuid: String,
        @JvmField public val properties: Set<P>,
        @JvmField public val extras: Set<String>,
        @JvmField public val createdAt: String,
        @JvmField public val expiresAt: String,
    ) {

        /**
         * Parses expiresAt on every call; the result turns negative once the expiry has passed.
         */
        public fun expiresIn(): Duration = Instant.parse(expiresAt) - Clock.System.now()

        /**
         * True only when the expiry lies strictly in the past; a difference of exactly zero is not
         * negative.
         */
        public val isExpired: Boolean get() = (Instant.parse(expiresAt) - Clock.System.now()).isNegative()

        /**
         * Strictly after: an equal instant returns false.
         */
        public fun wasCreatedAfter(epochMillis: Long): Boolean = Instant.parse(createdAt) > Instant.fromEpochMilliseconds(
            epochMilliseconds = epochMillis,
        )

        /**
         * Identity rests on uuid alone, which is a SHA3-224 hash over all the other fields and is
         * rechecked on parse.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Data<*>) return false
            return other.uuid == uuid
        }

        override fun hashCode(): Int {
            var result = 17
            result = 31 * result + uuid.hashCode()
            return result
        }

        /**
         * This text is what createApiKey signs and what toApiKeyData parses, so any change to it
         * must match the parser and will stop existing keys from verifying. An empty list renders
         * as "properties: []" on one line; a non-empty one renders as a header, indented entries,
         * then a lone "]". The last line has no trailing newline.
         */
        override fun toString(): String = buildString {
            appendLine("$FIELD_KEY_ID$keyId")
            appendLine("$FIELD_UUID$uuid")

            append(FIELD_PROPERTIES)

            if (properties.isNotEmpty()) {
                appendLine()

                for (property in properties) {
                    append(INDENT)
                    appendLine(property.encoding)
                }
            }

            appendLine(']')

            append(FIELD_EXTRAS)

            if (extras.isNotEmpty()) {
                appendLine()

                for (line in extras) {
                    append(INDENT)
                    appendLine(line)
                }
            }

            appendLine(']')
            appendLine("$FIELD_CREATED_AT$createdAt")
            append("$FIELD_EXPIRES_AT$expiresAt")
        }

        public companion object {

            private const val FIELD_KEY_ID = "keyId: "
            private const val FIELD_UUID = "uuid: "
            private const val FIELD_PROPERTIES = "properties: ["
            private const val FIELD_EXTRAS = "extras: ["
            private const val FIELD_CREATED_AT = "createdAt: "
            private const val FIELD_EXPIRES_AT = "expiresAt: "

            /**
             * Renders uuid digests in Crockford Base32 with a hyphen inserted every 5 characters.
             */
            private val CROCKFORD = Base32Crockford { hyphenInterval = 5 }

            /**
             * Returns the Data text of a key without checking the signature or the uuid; if there
             * is no ':', substringBefore yields the whole string.
             */
            @JvmStatic
            public fun decodeToString(
                encodedApiKey: String,
            ): String = encodedApiKey
                .substringBefore(':')
                .decodeToByteArray(Base64.Default)
                .decodeToString()

            @Throws(EncodingException::class, GeneralSecurityException::class, IllegalArgumentException::class)
            internal fun <P: Property> ByteArray.toApiKeyData(
                decoder: Property.Decoder<P>,
            ): Data<P> {
                // Strict decoding turns malformed UTF-8 into an EncodingException instead of
                // replacement characters.
                val decoded = try {
                    this.decodeToString(throwOnInvalidSequence = true)
                } catch (e: CharacterCodingException) {
                    throw EncodingException("Encoded ApiKey.Data contains invalid UTF-8 character sequences", e)
                }

                val lines = decoded.lines()

                // Six is the minimum: keyId, uuid, properties, extras, createdAt and expiresAt,
                // with both lists empty and each written on one line.
                if (lines.size < 6) {
                    throw EncodingException("Encoded ApiKey.Data must be greater than 5 lines of text")
                }

                var i = 0
                var line: String

                line = lines[i++]

                if (!line.startsWith(FIELD_KEY_ID)) {
                    throw EncodingException("Encoded ApiKey.Data must contain a '$FIELD_KEY_ID' field")
                }

                val keyId = line.substring(startIndex = FIELD_KEY_ID.length)

                line = lines[i++]

                if (!line.startsWith(FIELD_UUID)) {
                    throw EncodingException("Encoded ApiKey.Data must contain a '$FIELD_UUID' field")
                }

                val uuid = line.substring(startIndex = FIELD_UUID.length)

                // LinkedHashSet keeps the parsed order, which matters because uuid() hashes
                // properties in iteration order; duplicates collapse.
                val properties = LinkedHashSet<P>(5, 1.0F).apply {
                    line = lines[i++]

                    if (!line.startsWith(FIELD_PROPERTIES)) {
                        throw EncodingException("Encoded ApiKey.Data must contain a '$FIELD_PROPERTIES' field")
                    }

                    // A header ending in ']' means an empty list with no body lines; otherwise
                    // body lines are read until a lone "]".
                    if (!line.endsWith(']')) {
                        line = lines[i++]

                        while (i < lines.size) {
                            if (line == "]") break

                            if (!line.startsWith(INDENT)) {
                                throw EncodingException("Encoded ApiKey.Data.property line must start with an indent")
                            }

                            val encoding = line.substring(startIndex = INDENT.length)

                            // Failures of the decoder are surfaced as IllegalArgumentException
                            val property = try {
                                decoder.decode(encoding = encoding)
                            } catch (t: Throwable) {
                                if (t is IllegalArgumentException) throw t
                                throw IllegalArgumentException("ApiKey.Property.Decoder.decode failed", t)
                            }

                            add(element = property)

                            line = lines[i++]
                        }
                    }
                }.toImmutableSet()

                // After the properties block, the extras, createdAt and expiresAt lines must still
                // be present.
                if (lines.size - i < 3) {
                    throw EncodingException("Encoded ApiKey.Data truncated. Not enough lines remaining.")
                }

                val extras = LinkedHashSet<String>(5, 1.0F).apply {
                    line = lines[i++]

                    if (!line.startsWith(FIELD_EXTRAS)) {
                        throw EncodingException("Encoded ApiKey.Data must contain a '$FIELD_EXTRAS' field")
                    }

                    if (!line.endsWith(']')) {
                        line = lines[i++]

                        while (i < lines.size) {
                            if (line == "]") break

                            if (!line.startsWith(INDENT)) {
                                throw EncodingException("Encoded ApiKey.Data.extras line must start with an indent")
                            }

                            add(line.substring(startIndex = INDENT.length))

                            line = lines[i++]
                        }
                    }
                }.toImmutableSet()

                // Two lines must remain, for createdAt and expiresAt.
                if (lines.size - i < 2) {
                    throw EncodingException("Encoded ApiKey.Data truncated. Not enough lines remaining.")
                }

                line = lines[i++]

                if (!line.startsWith(FIELD_CREATED_AT)) {
                    throw EncodingException("Encoded ApiKey.Data must contain a '$FIELD_CREATED_AT' field")
                }

                val createdAt = line.substring(startIndex = FIELD_CREATED_AT.length)

                line = lines[i++]

                if (!line.startsWith(FIELD_EXPIRES_AT)) {
                    throw EncodingException("Encoded ApiKey.Data must contain a '$FIELD_EXPIRES_AT' field")
                }

                val expiresAt = line.substring(startIndex = FIELD_EXPIRES_AT.length)

                // The uuid is recomputed from the parsed fields, and the stored uuid line must
                // match it exactly.
                val uuidCalculated = uuid(
                    keyId = keyId,
                    properties = properties,
                    extras = extras,
                    createdAt = createdAt,
                    expiresAt = expiresAt,
                )

                if (uuid != uuidCalculated) {
                    throw GeneralSecurityException("Invalid uuid >> Decoded[$uuid] vs Calculated[$uuidCalculated]")
                }

                return Data(
                    keyId = keyId,
                    uuid = uuid,
                    properties = properties,
                    extras = extras,
                    createdAt = createdAt,
                    expiresAt = expiresAt,
                )
            }

            @Throws(InvalidParameterException::class)
            internal fun <P: Property> create(
                keyId: String,
                properties: Set<P>,
                daysUntilExpiry: Int,
                extras: Set<String>,
                clock: Clock = Clock.System,
            ): Data<P> {
                // keyId must be a single non-blank token with no whitespace, so it stays on its
                // one line after "keyId: ".
                if (keyId.isBlank()) {
                    throw InvalidParameterException("keyId cannot be blank")
                } else if (keyId.indexOfFirst { it.isWhitespace() } != -1) {
                    throw InvalidParameterException("keyId cannot contain whitespace")
                } else if (try { keyId.encodeToByteArray(throwOnInvalidSequence = true); true } catch (_: CharacterCodingException) { false }.not()) {
                    throw InvalidParameterException("keyId cannot contain invalid UTF-8 characters or sequences")
                }

                // Zero or negative values are rejected, so expiresAt is always later than
                // createdAt unless it is capped.
                if (daysUntilExpiry <= 0) {
                    throw InvalidParameterException("daysUntilExpiry must be greater than 0")
                }

                // The set is copied before it is validated, so the set that was checked is the one
                // stored and hashed.
                val iExtras = extras.toImmutableSet()

                for (line in iExtras) {
                    if (line.isBlank()) {
                        throw InvalidParameterException("extras cannot be blank")
                    } else if (line.indexOfFirst { it == '\n' || it == '\r' } != -1) {
                        throw InvalidParameterException("extras cannot contain multiple lines")
                    } else if (try { line.encodeToByteArray(throwOnInvalidSequence = true); true } catch (_: CharacterCodingException) { false }.not()) {
                        throw InvalidParameterException("extras cannot contain invalid UTF-8 characters or sequences")
                    }
                }

                // Drops sub-millisecond precision from clock.now() before the instant is rendered
                // to text.
                val createdAt = Instant.fromEpochMilliseconds(clock.now().toEpochMilliseconds())
                // Caps the result at DISTANT_FUTURE, so a very large daysUntilExpiry such as
                // Int.MAX_VALUE stays in range.
                val expiresAt = createdAt.plus(daysUntilExpiry.days).coerceAtMost(Instant.DISTANT_FUTURE)

                val sCreatedAt = createdAt.toString()
                val sExpiresAt = expiresAt.toString()
                val iProperties = properties.toImmutableSet()

                return Data(
                    keyId = keyId,
                    uuid = uuid(
                        keyId = keyId,
                        properties = iProperties,
                        extras = iExtras,
                        createdAt = sCreatedAt,
                        expiresAt = sExpiresAt,
                    ),
                    properties = iProperties,
                    extras = iExtras,
                    createdAt = sCreatedAt,
                    expiresAt = sExpiresAt,
                )
            }

            /**
             * Hashes the UTF-8 bytes of the fields in a fixed order with no separators; set
             * iteration order feeds the digest, so creating and parsing must iterate in the same
             * order.
             */
            @Throws(CharacterCodingException::class)
            private fun uuid(
                keyId: String,
                properties: Set<Property>,
                extras: Set<String>,
                createdAt: String,
                expiresAt: String,
            ): String {
                val sha3 = SHA3_224()
                sha3.update(keyId.encodeToByteArray(throwOnInvalidSequence = true))
                properties.forEach { sha3.update(it.encoding.encodeToByteArray(throwOnInvalidSequence = true)) }
                extras.forEach { sha3.update(it.encodeToByteArray(throwOnInvalidSequence = true)) }
                sha3.update(createdAt.encodeToByteArray(throwOnInvalidSequence = true))
                sha3.update(expiresAt.encodeToByteArray(throwOnInvalidSequence = true))
                return sha3.digest().encodeToString(CROCKFORD)
            }
        }
    }

    /**
     * Writes Base64(_data), then ':', then Base64(signature) through one encoder feed. The flush
     * ends the data group with its padding, so the signature starts a fresh group. The ':' goes
     * straight to out, bypassing the encoder.
     */
    public fun encoded(): String {
        val sig = _signature.bytes()
        // Size estimate for both byte arrays together, plus 10 characters of slack for the
        // delimiter and the extra padding.
        val size = Base64.Default.config.encodeOutSize((sig.size + _data.size).toLong())
        val sb = StringBuilder(size.toInt() + 10)
        // Line breaks follow Base64.Default's configured interval.
        val out = LineBreakOutFeed(Base64.Default.config.lineBreakInterval) { c -> sb.append(c) }

        // Data and signature share one encoder feed, separated by ':'
        Base64.Default.newEncoderFeed(out).use { feed ->
            _data.forEach { b -> feed.consume(b) }
            feed.flush()
            out.output(':')
            sig.forEach { b -> feed.consume(b) }
        }

        return sb.toString()
    }

    /**
     * Base64 text of the signature only, without the data part.
     */
    public fun signature(): String = _signature
        .base64()

    /**
     * Data equality is uuid-based, so two keys are equal when their uuid and signature match.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ApiKey<*>) return false
        return other.data == data && other._signature == _signature
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + data.hashCode()
        result = 31 * result + _signature.hashCode()
        return result
    }

    /**
     * Nests Data's text and the signature, indenting each line by INDENT.
     */
    override fun toString(): String = buildString {
        appendLine("Data: [")

        data
            .toString()
            .lines()
            .forEach {
                append(INDENT)
                appendLine(it)
            }

        appendLine(']')
        appendLine("Signature: [")

        this@ApiKey.signature()
            .lines()
            .forEach {
                append(INDENT)
                appendLine(it)
            }

        append(']')
    }

    public companion object {

        /**
         * Shared with Data's text format; parsing requires exactly this prefix on each list entry.
         */
        private const val INDENT = "    "

        /**
         * Builds the private key from raw bytes inside a CryptoKeyScope, passing clear through
         * unchanged, and delegates to createApiKey.
         */
        @JvmStatic
        @JvmOverloads
        public fun <P: Property> create(
            privateKey: ByteArray,
            clear: Boolean,
            keyId: String,
            properties: Set<P>,
            daysUntilExpiry: Int,
            extras: Set<String> = emptySet(),
        ): ApiKey<P> = CryptoKeyScope.newScope {
            RSAKey.Private.of(this, privateKey, clear).createApiKey(
                keyId = keyId,
                properties = properties,
                daysUntilExpiry = daysUntilExpiry,
                extras = extras,
            )
        }

        /**
         * Order: validate the fields and build Data, render its text, hash it with SHA3-256, then
         * sign the hash. The signed bytes are the same bytes stored as _data, which are what the
         * verifying constructor hashes.
         */
        @JvmStatic
        @JvmOverloads
        public fun <P: Property> RSAKey.Private.createApiKey(
            keyId: String,
            properties: Set<P>,
            daysUntilExpiry: Int,
            extras: Set<String> = emptySet(),
        ): ApiKey<P> {
            val data = Data.create(
                keyId = keyId,
                properties = properties,
                daysUntilExpiry = daysUntilExpiry,
                extras = extras,
            )
            // Strict encoding cannot fail here in practice, because every field was validated as
            // well-formed UTF-8 by Data.create or Property's init.
            val encoded = data.toString().encodeToByteArray(throwOnInvalidSequence = true)
            val hash = SHA3_256().digest(encoded)
            val signature = sign(hash)
            return ApiKey(data, encoded, signature)
        }
    }
}
