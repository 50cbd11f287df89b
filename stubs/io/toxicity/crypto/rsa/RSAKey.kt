// Stand-in for the crypto library's RSA keys, which are not to be had here: only the members
// that ApiKey calls, done with the JDK. Signing is RSA PKCS#1 v1.5 over exactly the bytes given.
package io.toxicity.crypto.rsa

import io.matthewnelson.encoding.base64.Base64
import io.matthewnelson.encoding.core.Decoder.Companion.decodeToByteArray
import io.toxicity.crypto.core.scope.CryptoKeyScope
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

public sealed class RSAKey {

    public class Private private constructor(private val key: PrivateKey) : RSAKey() {

        @Throws(GeneralSecurityException::class)
        public fun sign(hash: ByteArray): RSASignature {
            val signer = Signature.getInstance(ALGORITHM)
            signer.initSign(key)
            signer.update(hash)
            return RSASignature(signer.sign())
        }

        public companion object {

            /**
             * Reads PKCS#8 DER bytes. When [clear] is true, [privateKey] is zeroed once read.
             */
            @JvmStatic
            @Throws(GeneralSecurityException::class)
            public fun of(
                @Suppress("UNUSED_PARAMETER") scope: CryptoKeyScope,
                privateKey: ByteArray,
                clear: Boolean,
            ): Private = try {
                Private(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privateKey)))
            } finally {
                if (clear) privateKey.fill(0)
            }
        }
    }

    public class Public private constructor(private val key: PublicKey) : RSAKey() {

        @Throws(GeneralSecurityException::class)
        public fun verify(signature: RSASignature, hash: ByteArray): Boolean {
            val verifier = Signature.getInstance(ALGORITHM)
            verifier.initVerify(key)
            verifier.update(hash)
            return verifier.verify(signature.bytes())
        }

        public companion object {

            /**
             * Reads the Base64 of an X.509 SubjectPublicKeyInfo, with or without its PEM armour.
             */
            @JvmStatic
            @Throws(GeneralSecurityException::class)
            public fun of(
                @Suppress("UNUSED_PARAMETER") scope: CryptoKeyScope,
                publicKey: String,
            ): Public {
                val der = publicKey
                    .lines()
                    .filterNot { it.startsWith("-----") }
                    .joinToString(separator = "")
                    .decodeToByteArray(Base64.Default)

                return Public(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)))
            }
        }
    }

    private companion object {
        private const val ALGORITHM = "NONEwithRSA"
    }
}
