package com.calletia.relay

data class OutreachText(
    val to: String,
    val name: String?,
    val tag: String?,
    val firstText: String,
    val status: String,
    val reply: String?,
    val optedOut: Boolean,
)
