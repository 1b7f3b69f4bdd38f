// Stand-in for the owner's relay server (the AI receptionist's side of the relay): it keeps the
// texts the phone passes on, answers each with a reply made from it, texts back missed calls once
// a missed-call text is set, grants AI calls and runs a voice agent that plays back what the
// caller says, and keeps the outbox of texts and calls the phone sends and acks.
package com.calletia.relay.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class RelayStandIn(private val base: String) : Route {
    companion object {
        const val KEY = "relay-key"
    }

    class Text(val id: String, val from: String, val text: String)
    class Missed(val id: String, val from: String, val at: Long)

    /** A text the server wants sent from the phone; outreach (a first text) may carry a name and a tag. */
    class Outgoing(val id: String, val to: String, val text: String, val name: String? = null, val tag: String? = null,
                   val outreach: Boolean = false) {
        @Volatile var status = "queued"
        @Volatile var why: String? = null
        @Volatile var reply: String? = null
        @Volatile var optedOut = false
    }

    class Call(val id: String, val from: String?, val to: String?) {
        @Volatile var seconds: Int? = null
        @Volatile var outcome: String? = null
        val heard = CopyOnWriteArrayList<ByteArray>()   // mu-law frames from the phone
        @Volatile var marksAcked = 0
        @Volatile var started = false
    }

    private val ids = AtomicInteger()
    val received = CopyOnWriteArrayList<Text>()
    val missed = CopyOnWriteArrayList<Missed>()
    val outgoing = CopyOnWriteArrayList<Outgoing>()
    val calls = CopyOnWriteArrayList<Call>()
    val callBacksAsked = CopyOnWriteArrayList<String>()
    private val orderedCalls = CopyOnWriteArrayList<Call>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** The missed-call text; until one is set the server wants no missed calls from this phone. */
    @Volatile var missedCallText: String? = null
    /** What the phone last said of taking and placing calls. */
    @Volatile var ready: Boolean? = null
    /** Voice frames the agent hears before it says goodbye with a mark and hangs up. */
    @Volatile var framesBeforeHangup = 10

    val socketsOpen: Int get() = sockets.size

    private fun id(kind: String) = "$kind-${ids.incrementAndGet()}"

    /** Puts a text in the outbox and tells the phone over its socket. */
    fun send(to: String, text: String, name: String? = null, tag: String? = null, outreach: Boolean = false): Outgoing =
        Outgoing(id("out"), to, text, name, tag, outreach).also { outgoing.add(it); push() }

    /** Orders an AI call to [to] through the outbox. */
    fun orderCall(to: String): Call = Call(id("call"), null, to).also { calls.add(it); orderedCalls.add(it); push() }

    private fun push() = sockets.forEach { it.send(JSONObject().put("type", "outbox").toString()) }

    private fun streamUrl(call: Call) = base.replace("http://", "ws://") + "/relay/v1/voice/${call.id}"

    override fun answer(request: RecordedRequest): MockResponse? {
        val path = request.requestUrl?.encodedPath ?: return null
        if (!path.startsWith("/relay/v1/")) return null
        // A call's stream URL is itself the grant, so the voice socket carries no key.
        if (path.startsWith("/relay/v1/voice/")) {
            val call = calls.firstOrNull { it.id == path.substringAfterLast('/') } ?: return json(JSONObject(), 404)
            return MockResponse().withWebSocketUpgrade(VoiceAgent(call))
        }
        if (request.bearer() != KEY) return json(JSONObject().put("error", "this relay key isn't known"), 401)
        if (path == "/relay/v1/socket") return MockResponse().withWebSocketUpgrade(socket)
        val body = request.json()
        return when ("${request.method} $path") {
            "POST /relay/v1/texts" -> {
                val texts = body.optJSONArray("texts") ?: JSONArray()
                for (i in 0 until texts.length()) {
                    val t = texts.getJSONObject(i)
                    if (received.any { it.id == t.getString("id") }) continue
                    val text = Text(t.getString("id"), t.getString("from"), t.getString("text"))
                    received.add(text)
                    // A reply answers the latest first text to its number; a "stop" stays.
                    val first = outgoing.lastOrNull { it.outreach && digits(it.to) == digits(text.from) }
                    if (first != null) {
                        first.reply = text.text
                        if (STOP.containsMatchIn(text.text)) first.optedOut = true
                    }
                    if (outgoing.none { it.optedOut && digits(it.to) == digits(text.from) })
                        send(text.from, "Thanks for your text (\"${text.text}\"). We'll get back to you today.")
                }
                json(JSONObject())
            }
            "POST /relay/v1/missed" -> {
                val list = body.optJSONArray("calls") ?: JSONArray()
                val back = missedCallText
                if (back == null) return json(JSONObject().put("acknowledged", true))
                for (i in 0 until list.length()) {
                    val c = list.getJSONObject(i)
                    if (missed.any { it.id == c.getString("id") }) continue
                    missed.add(Missed(c.getString("id"), c.getString("from"), c.optLong("at")))
                    send(c.getString("from"), back)
                }
                json(JSONObject().put("text_back", true))
            }
            "GET /relay/v1/outbox" -> {
                val texts = JSONArray()
                outgoing.filter { it.status == "queued" }.forEach {
                    texts.put(JSONObject().put("id", it.id).put("to", it.to).put("text", it.text))
                }
                val jobs = JSONArray()
                orderedCalls.toList().forEach {
                    orderedCalls.remove(it)
                    jobs.put(JSONObject().put("call", it.id).put("to", it.to).put("stream_url", streamUrl(it)))
                }
                json(JSONObject().put("texts", texts).put("calls", jobs))
            }
            "POST /relay/v1/outbox/ack" -> {
                val acked = body.optJSONArray("ids") ?: JSONArray()
                val failed = body.optJSONObject("failed") ?: JSONObject()
                for (i in 0 until acked.length()) {
                    val out = outgoing.firstOrNull { it.id == acked.getString(i) } ?: continue
                    out.why = failed.optString(out.id).ifEmpty { null }
                    out.status = if (out.why == null) "sent" else "failed"
                }
                json(JSONObject())
            }
            "POST /relay/v1/call/ready" -> { ready = body.optBoolean("on"); json(JSONObject()) }
            "POST /relay/v1/call" -> {
                val call = Call(id("call"), body.optString("from"), null).also { calls.add(it) }
                json(JSONObject().put("call", call.id).put("stream_url", streamUrl(call)))
            }
            "POST /relay/v1/call/missed" -> {
                val from = body.optString("from")
                callBacksAsked.add(from)
                if (ready == true) { orderCall(from); json(JSONObject().put("called_back", true)) }
                else json(JSONObject().put("called_back", false).put("reason", "this phone doesn't place calls"))
            }
            "POST /relay/v1/call/end" -> {
                val call = calls.firstOrNull { it.id == body.optString("call") }
                    ?: return json(JSONObject().put("error", "no such call"), 404)
                call.outcome = body.optString("outcome").ifEmpty { null }
                call.seconds = body.optInt("seconds")
                json(JSONObject())
            }
            else -> null
        }
    }

    /** The push socket: any message is answered, so the phone's ping proves the line. */
    private val socket = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.send(JSONObject().put("type", "pong").put("at", Instant.now().toString()).toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket); webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    /** The voice agent of one call: plays the caller's audio back, then marks its end and hangs up once the mark is acked. */
    private inner class VoiceAgent(private val call: Call) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            when (msg.optString("event")) {
                "start" -> call.started = true
                "media" -> {
                    val payload = msg.getJSONObject("media").getString("payload")
                    call.heard.add(java.util.Base64.getDecoder().decode(payload))
                    webSocket.send(JSONObject().put("event", "media")
                        .put("media", JSONObject().put("payload", payload)).toString())
                    if (call.heard.size == framesBeforeHangup) {
                        webSocket.send(JSONObject().put("event", "mark").put("mark", JSONObject().put("name", "goodbye")).toString())
                    }
                }
                "mark" -> {
                    call.marksAcked++
                    webSocket.send(JSONObject().put("event", "hangup").toString())
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }
}
