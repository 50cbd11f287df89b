// Stand-in for the crypto library's key scope, which is not to be had here: only the members
// that ApiKey calls.
package io.toxicity.crypto.core.scope

public class CryptoKeyScope private constructor() {

    public companion object {

        /**
         * Runs [block] with a new scope as its receiver and returns its value.
         */
        @JvmStatic
        public fun <T> newScope(block: CryptoKeyScope.() -> T): T = CryptoKeyScope().block()
    }
}
