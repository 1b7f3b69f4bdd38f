package com.calletia.relay

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A ping unanswered by the next tick cancels the socket, so silence is caught within 60 s.
 */
internal const val PING_MS = 30_000L

// Reconnect backoff, doubling from the minimum up to the maximum.
internal const val RECONNECT_MIN_MS = 5_000L

/**
 * Caps the doubling at five minutes.
 */
internal const val RECONNECT_MAX_MS = 300_000L

// Holds the /relay/v1/socket connection open and calls [wake] whenever the
// server announces outbox work, reconnecting with backoff when it drops.
class BridgeSocket(
    private val server: String,
    private val key: String,
    private val wake: () -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * The socket currently in use. Callbacks from any other socket are ignored.
     */
    @Volatile
    private var ws: WebSocket? = null

    @Volatile
    var up: Boolean = false
        private set

    @Volatile
    private var closed = false

    // When the last app-level "ping" went out and has not been answered. Any
    // incoming message clears it, so a ping still pending at the next tick
    // means the connection is dead rather than quiet.
    @Volatile
    private var pingSentAt = 0L

    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // the socket is meant to stay open
        .build()
    /**
     * A daemon timer, so it never keeps the process alive. Both the keepalive and the reconnects
     * run on it.
     */
    private val timer = Timer("bridge-socket", true)

    private var delay = RECONNECT_MIN_MS

    fun start() {
        connect()
        // An app-level keepalive, separate from OkHttp's WebSocket ping. If one
        // goes out and nothing comes back, the connection is dead, and we cancel
        // it so the failure handler reconnects.
        timer.schedule(object : TimerTask() {
            override fun run() {
                val s = ws ?: return
                // No ping goes out before onOpen, so a socket still connecting is never cancelled.
                if (!up) return
                if (pingSentAt != 0L) {
                    // The last ping was never answered.
                    log("bridge socket stopped answering, reconnecting")
                    // cancel() makes OkHttp call onFailure, which runs down() and schedules the
                    // reconnect.
                    s.cancel()
                    return
                }
                pingSentAt = System.currentTimeMillis()
                s.send("ping")
            }
        }, PING_MS, PING_MS)
    }

    fun stop() {
        // Set first so that a connect() or down() already under way sees it and stops.
        closed = true
        timer.cancel()
        ws?.close(1000, null)
        // Lets OkHttp's dispatcher threads finish once their work is done.
        client.dispatcher.executorService.shutdown()
    }

    private fun connect() {
        if (closed) return
        // A fresh connection has had no chance to answer yet.
        pingSentAt = 0L
        val request = Request.Builder()
            .url("${server.trimEnd('/')}/relay/v1/socket")
            .header("authorization", "Bearer $key")
            .build()
        // Assigned under the lock that down() takes, so a callback that comes before
        // newWebSocket returns still finds this socket current.
        synchronized(this) { ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (synchronized(this@BridgeSocket) { webSocket !== ws }) return
                up = true
                delay = RECONNECT_MIN_MS
                log("connected: replies arrive as soon as they are written")
                // Picks up outbox work announced while the socket was down.
                wake()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any message proves the connection round trips.
                pingSentAt = 0L
                // A plain substring match on the quoted word, with no JSON parsing.
                if (text.contains("\"outbox\"")) wake()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so that onClosed follows and reaches down().
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = down(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = down(webSocket)
        }) }
    }

    // Only the socket we are currently connected on may take us down: a close
    // handler for an old one must not clear the state of the new one.
    private fun down(s: WebSocket) {
        // onClosing/onClosed and onFailure can both arrive for one socket. Only the first clears
        // it.
        synchronized(this) {
            if (s !== ws) return
            ws = null
        }
        if (up) log("bridge socket closed, polling until it reconnects")
        up = false
        if (closed) return
        // Waits run 5 s, 10 s, 20 s, 40 s, 80 s, 160 s, then stay at 300 s.
        val wait = delay
        delay = minOf(delay * 2, RECONNECT_MAX_MS)
        try {
            timer.schedule(object : TimerTask() {
                override fun run() = connect()
            }, wait)
        } catch (_: IllegalStateException) {
            // stop() cancelled the timer in the meantime; no reconnect is wanted.
        }
    }
}
