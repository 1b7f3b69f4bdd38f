package com.calletia.relay

/** Result of a device read: the items, the cursor, and skipped-entry counts. */
data class Read<T>(val items: List<T>, val cursor: Long, val skipped: Map<String, Int>)
