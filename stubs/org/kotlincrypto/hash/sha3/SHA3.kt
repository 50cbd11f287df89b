// Stand-in for the SHA-3 hash library, which is not served here: only the members that ApiKey
// calls, done with the JDK's MessageDigest.
package org.kotlincrypto.hash.sha3

import java.security.MessageDigest

public abstract class Sha3Digest internal constructor(algorithm: String) {

    private val delegate: MessageDigest = MessageDigest.getInstance(algorithm)

    public fun update(input: ByteArray) {
        delegate.update(input)
    }

    public fun digest(): ByteArray = delegate.digest()

    public fun digest(input: ByteArray): ByteArray = delegate.digest(input)
}

public class SHA3_224 : Sha3Digest(algorithm = "SHA3-224")

public class SHA3_256 : Sha3Digest(algorithm = "SHA3-256")
