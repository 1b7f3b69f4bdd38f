package com.calletia.relay

/** Accepted recipients plus the rejected entries. */
data class Recipients(val rows: List<Recipient>, val rejected: List<String>)
