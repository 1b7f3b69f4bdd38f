package com.calletia.relay

// One entry from the system call log: caller number, when, and the call's type.
data class CallRow(val id: Long, val number: String?, val date: Long, val type: Int, val presentation: Int)
