package com.calletia.relay

/**
 * A ping unanswered by the next tick cancels the socket, so silence is caught within 60 s.
 */
internal const val PING_MS = 30_000L

// Reconnect backoff, doubling from the minimum up to the maximum.
internal const val RECONNECT_MIN_MS = 5_000L

/**
 * Caps the doubling at five minutes.
 */
internal const val RECONNECT_MAX_MS = 300_000L
