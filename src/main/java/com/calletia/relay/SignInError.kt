package com.calletia.relay

/**
 * Carries only a message; no cause or code is kept.
 */
class SignInError(message: String) : Exception(message)
