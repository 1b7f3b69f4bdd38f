package com.calletia.relay

/** What decides which senders get forwarded: saved contacts, ignored numbers and the allow list. */
data class Skip(
    val contacts: Set<String>,
    val ignore: Set<String>,
    val allow: Set<String> = emptySet(),
)
