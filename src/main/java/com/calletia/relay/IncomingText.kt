package com.calletia.relay

/** An incoming text: its id, sender and body. */
data class IncomingText(
    val id: String,
    val from: String,
    val text: String,
)
