package com.calletia.relay

import org.json.JSONArray
import org.json.JSONObject

/**
 * One pass of the relay: new texts and missed calls go to the server, and on a full check
 * the server's outbox comes back: its texts are sent from the phone and acknowledged, its
 * calls handed to [onCalls]. The log lines are the ones [Counts] reads.
 */
class Relay(
    private val phone: Phone,
    private val api: Api,
    private val log: (String) -> Unit,
    private val save: (State) -> Unit,
    private val dryRun: Boolean,
    private val onAcknowledged: () -> Unit,
) {
    /** Calls the server wants placed, as it listed them in the outbox. */
    var onCalls: ((JSONArray) -> Unit)? = null

    @Throws(InterruptedException::class)
    fun tick(st: State, reflex: Boolean): State {
        var s = st
        // Replies sent on an earlier pass whose ack never reached the server.
        if (s.unacked.isNotEmpty()) s = ack(s, JSONObject())

        val texts = phone.readTexts(s.lastSmsId)
        logSkips(texts.skipped)
        if (texts.items.isNotEmpty()) {
            api.request("POST", "/relay/v1/texts", JSONObject().put("texts", JSONArray(texts.items.map {
                JSONObject().put("id", it.id).put("from", it.from).put("text", it.text)
            })))
            texts.items.forEach { log("forwarded a text from ${it.from}") }
        }
        if (texts.cursor != s.lastSmsId) { s = s.copy(lastSmsId = texts.cursor); save(s) }

        s.lastCallId?.let { after ->
            val calls = phone.readCalls(after)
            logSkips(calls.skipped)
            if (calls.items.isNotEmpty()) {
                val answer = api.request("POST", "/relay/v1/missed", JSONObject().put("calls", JSONArray(calls.items.map {
                    JSONObject().put("id", it.id).put("from", it.from).put("at", it.at)
                })))
                val back = if (answer.optBoolean("text_back")) "text back" else "no text back"
                calls.items.forEach { log("missed call from ${it.from}: $back") }
                if (answer.optBoolean("acknowledged")) onAcknowledged()
            }
            if (calls.cursor != after) { s = s.copy(lastCallId = calls.cursor); save(s) }
        }

        if (!reflex) {
            val outbox = api.request("GET", "/relay/v1/outbox", null)
            outbox.optJSONArray("calls")?.takeIf { it.length() > 0 }?.let { onCalls?.invoke(it) }
            val replies = outbox.optJSONArray("texts") ?: JSONArray()
            val failed = JSONObject()
            for (i in 0 until replies.length()) {
                val reply = replies.getJSONObject(i)
                val to = reply.optString("to")
                val why = if (dryRun) {
                    log("dry run, not sent to $to")
                    "dry run"
                } else {
                    phone.send(to, reply.optString("text")).also {
                        log(if (it == null) "sent to $to" else "FAILED to text $to: $it")
                    }
                }
                if (why != null) failed.put(reply.optString("id"), why)
                // Saved at once, so a reply sent just before a crash is acked, not sent again.
                s = s.copy(unacked = s.unacked + reply.optString("id"))
                save(s)
            }
            if (s.unacked.isNotEmpty()) s = ack(s, failed)
        }
        return s
    }

    private fun ack(s: State, failed: JSONObject): State {
        api.request("POST", "/relay/v1/outbox/ack", JSONObject().put("ids", JSONArray(s.unacked)).put("failed", failed))
        return s.copy(unacked = emptyList()).also(save)
    }

    private fun logSkips(skipped: Map<String, Int>) {
        for ((reason, n) in skipped) log("skipped $n $reason")
    }
}
