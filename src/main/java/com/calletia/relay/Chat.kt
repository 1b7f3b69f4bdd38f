/*
 * Contract for a chat: send text, reset, cancel, report busy.
 */
package com.calletia.relay

interface Chat {
    fun send(text: String)
    fun reset()
    fun cancel()
    val busy: Boolean
}
