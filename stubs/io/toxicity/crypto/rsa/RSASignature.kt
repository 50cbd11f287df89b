// Stand-in for the crypto library's RSA signature, which is not to be had here: only the
// members that ApiKey calls.
package io.toxicity.crypto.rsa

import io.matthewnelson.encoding.base64.Base64
import io.matthewnelson.encoding.core.Decoder.Companion.decodeToByteArray
import io.matthewnelson.encoding.core.Encoder.Companion.encodeToString
import io.matthewnelson.encoding.core.EncodingException

public class RSASignature internal constructor(private val value: ByteArray) {

    public fun bytes(): ByteArray = value.copyOf()

    public fun base64(): String = value.encodeToString(Base64.Default)

    override fun equals(other: Any?): Boolean = other is RSASignature && other.value.contentEquals(value)

    override fun hashCode(): Int = value.contentHashCode()

    public companion object {

        @JvmStatic
        @Throws(EncodingException::class)
        public fun of(base64: CharSequence): RSASignature = RSASignature(base64.decodeToByteArray(Base64.Default))
    }
}
