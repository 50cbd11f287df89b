/*
 * Declares the Permission property with two values and its decoder, and ServiceApiKey, which binds
 * ApiKey to that decoder. main issues a key from a fresh RSA pair, encodes it and reads it back
 * with the public key. It then edits the decoded data text, reattaches the original signature and
 * shows that reading the result throws GeneralSecurityException.
 */
package io.toxicity.api.key

import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * The constructor is private, so callers get instances only through the companion constants or
 * Decoder.
 */
public class Permission private constructor(encoding: String) : ApiKey.Property(encoding) {

    public object Decoder : ApiKey.Property.Decoder<Permission>() {
        /**
         * Builds a new instance for any encoding; the tests expect decode("read") to equal READ.
         */
        override fun decode(encoding: String): Permission = Permission(encoding)
    }

    public companion object {
        public val READ: Permission = Permission("read")
        public val WRITE: Permission = Permission("write")
    }
}

public class ServiceApiKey @Throws(GeneralSecurityException::class) public constructor(
    encodedApiKey: String,
    publicKey: String,
) : ApiKey<Permission>(encodedApiKey, publicKey, Permission.Decoder)

public fun main() {
    val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKey = Base64.getEncoder().encodeToString(pair.public.encoded)

    val issued = ApiKey.create(
        privateKey = pair.private.encoded,
        clear = true,
        keyId = "service-1",
        properties = setOf(Permission.READ, Permission.WRITE),
        daysUntilExpiry = 30,
        extras = setOf("team: billing"),
    )
    val encoded = issued.encoded()
    println(encoded)

    val read = ServiceApiKey(encodedApiKey = encoded, publicKey = publicKey)
    println(read.data)
    println("isExpired: ${read.data.isExpired}")

    val altered = ApiKey.Data.decodeToString(encoded).replace("service-1", "service-2")
    /**
     * The Base64 of the edited text, followed by ":" and the original signature.
     */
    val forged = Base64.getEncoder().encodeToString(altered.encodeToByteArray()) + encoded.substring(encoded.indexOf(':'))
    try {
        ServiceApiKey(encodedApiKey = forged, publicKey = publicKey)
    } catch (e: GeneralSecurityException) {
        println("altered key refused: ${e.message}")
    }
}
