/*
 * An exception carrying a failure message and the HTTP status, defaulting to zero when none is
 * given.
 */
package com.calletia.relay

class BridgeError(message: String, val status: Int = 0) : Exception(message)
