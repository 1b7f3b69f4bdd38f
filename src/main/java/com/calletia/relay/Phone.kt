package com.calletia.relay

/** Device access for reading calls and texts and sending texts. */
interface Phone {
    fun readCalls(after: Long): Read<MissedCall>
    fun readTexts(after: Long): Read<IncomingText>
    @Throws(InterruptedException::class)
    fun send(to: String, text: String): String?
}
