// Stand-in for the immutable collections library, which is not served here: only the member
// that ApiKey calls, done with the JDK.
package io.matthewnelson.immutable.collections

import java.util.Collections

/**
 * An unmodifiable copy that keeps the iteration order of this set.
 */
public fun <T> Set<T>.toImmutableSet(): Set<T> = Collections.unmodifiableSet(LinkedHashSet(this))
