/*
 * Inline checks that scan text for line breaks or whitespace, test strict UTF-8 encodability, and
 * parse an ApiKey.Data's createdAt or expiresAt string as an Instant to compare with a Clock or
 * another Instant.
 */
package io.toxicity.api.key.internal

import io.toxicity.api.key.ApiKey
import java.nio.charset.CharacterCodingException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

internal inline fun CharSequence.isSingleLine(): Boolean {
    return indexOfFirst { it == '\r' || it == '\n' } == -1
}

// Strict encoding fails on malformed sequences such as unpaired surrogates.
internal inline fun String.isValidUtf8(): Boolean {
    return try {
        encodeToByteArray(throwOnInvalidSequence = true)
        true
    } catch (e: CharacterCodingException) {
        false
    }
}

internal inline fun CharSequence.hasWhitespace(): Boolean {
    return indexOfFirst(Char::isWhitespace) != -1
}

@ExperimentalTime
internal inline fun ApiKey.Data<*>.expiresIn(clock: Clock): Duration {
    // A past expiresAt gives a negative Duration, and a malformed string makes Instant.parse
    // throw.
    return Instant.parse(expiresAt) - clock.now()
}

@ExperimentalTime
internal inline fun ApiKey.Data<*>.isExpired(clock: Clock): Boolean {
    // At the exact expiry moment the difference is zero, not negative, so this returns false.
    return (Instant.parse(expiresAt) - clock.now()).isNegative()
}

@ExperimentalTime
internal inline fun ApiKey.Data<*>.wasCreatedAfter(instant: Instant): Boolean {
    // The comparison is strict, so an equal timestamp returns false.
    return Instant.parse(createdAt) > instant
}
