package com.calletia.relay

/** One row in the Missed Calls tab. */
data class MissedCall(val id: String, val from: String, val at: Long)
