@file:JvmName("PackAgentKt")

package com.calletia.relay

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import org.json.JSONException
import org.json.JSONObject

/** The streaming route of the assistant. */
const val ASSISTANT_PATH = "/app/v1/assistant/stream"

/** The longest silence allowed between reads of a streamed turn. */
private const val IDLE_MS = 120_000

/** Characters a generated identifier is made of. */
private const val ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * One generator is shared by every identifier.
 */
private val random = SecureRandom()

/** A fresh random identifier: [prefix], a dash and 24 alphanumerics. */
fun newSessionId(prefix: String = "app"): String =
    prefix + "-" + (1..24).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")

/**
 * Open the streaming request for one turn, retrying once with a renewed sign-in if the first answer is 401.
 *
 * The read timeout bounds the gap between reads, not the length of the whole turn.
 */
private fun openTurn(
    auth: CalletiaAuth,
    onOpened: (HttpURLConnection) -> Unit,
    message: String,
    sessionId: String,
): HttpURLConnection {
    // Builds a new connection each time, because an HttpURLConnection cannot send a second
    // request. It also reads the access token again, so a retry uses the renewed one.
    fun opened(): HttpURLConnection {
        val connection = URL("${auth.base}$ASSISTANT_PATH").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 20_000
        connection.readTimeout = IDLE_MS
        connection.doOutput = true
        connection.setRequestProperty("authorization", "Bearer ${auth.accessToken()}")
        connection.setRequestProperty("content-type", "application/json")
        connection.setRequestProperty("accept", "text/event-stream")
        // Given to the caller before the body is written, so a cancel can close it during upload
        // or while waiting. On a retry the caller gets the newer connection.
        onOpened(connection)
        connection.outputStream.use {
            it.write(JSONObject().put("message", message).put("session_id", sessionId).toString().toByteArray())
        }
        return connection
    }
    var connection = opened()
    // Reading the status sends the request. The retry happens once, and only when renewal
    // succeeds. A second 401 is reported by the caller.
    if (connection.responseCode == 401 && auth.renew()) {
        connection.disconnect()
        connection = opened()
    }
    return connection
}

/**
 * Run one streamed assistant turn, handing each `data:` event to [onEvent].
 *
 * Returns when the stream ends or a `done` event arrives. A status outside 2xx throws [AssistantRefused] carrying the server's message, or a fallback
 * sentence when it sent none. Whatever [onEvent] throws, or an IO failure, is passed on to the caller.
 */
@Throws(AssistantRefused::class, SignInError::class, IOException::class, JSONException::class)
fun assistantTurn(
    auth: CalletiaAuth,
    message: String,
    sessionId: String,
    /** Lets a caller holding another thread cancel this turn by closing its socket. */
    onOpened: (HttpURLConnection) -> Unit = {},
    onEvent: (JSONObject) -> Unit,
) {
    val connection = openTurn(auth, onOpened, message, sessionId)

    try {
        val status = connection.responseCode
        if (status !in 200..299) {
            // May be null when the server sent no error body.
            val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
            val message = runCatching {
                val parsed = JSONObject(body ?: "")
                // Accepts {"error":{"message":"…"}} or {"error":"…"}. A body that is not JSON
                // yields null, and a blank message falls back below.
                parsed.optJSONObject("error")?.optString("message") ?: parsed.optString("error")
            }.getOrNull()
            val fallback = if (status == 401) "Calletia didn't accept this phone's sign-in. Sign in again on the Assistant screen."
                else "Calletia answered HTTP $status. Try again."
            throw AssistantRefused(message?.takeIf { it.isNotBlank() } ?: fallback, status)
        }

        connection.inputStream.bufferedReader().use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                // Other stream lines, such as event:, id:, comments and blank separators, are
                // ignored.
                if (!line.startsWith("data:")) continue
                // Drops the five characters of "data:". Data that is not JSON is skipped instead
                // of failing the turn.
                val event = runCatching { JSONObject(line.substring(5).trim()) }.getOrNull() ?: continue
                // `done` ends the turn.
                if (event.optString("type") == "done") break
                onEvent(event)
            }
        }
    } finally {
        // Also runs when onEvent throws, so every exit closes the socket.
        connection.disconnect()
    }
}

/** The route that wakes the assistant for a session. */
const val WARM_PATH = "/app/v1/assistant/warm"

/**
 * Wake the assistant for one session. Failures are ignored: warming only speeds up the next turn.
 */
fun assistantWarm(auth: CalletiaAuth, sessionId: String) {
    // Swallows every failure, including token errors.
    runCatching {
        val connection = URL("${auth.base}$WARM_PATH").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.setRequestProperty("authorization", "Bearer ${auth.accessToken()}")
        connection.setRequestProperty("content-type", "application/json")
        connection.outputStream.use { it.write(JSONObject().put("session_id", sessionId).toString().toByteArray()) }
        try {
            // Reading the status completes the request. The body is not read.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}

/** Put a failure into a sentence to show the user. */
fun describePack(e: Throwable): String = when (e) {
    is AssistantRefused, is SignInError -> e.message ?: "Something went wrong."
    is SocketTimeoutException -> "The assistant stopped answering. Try again."
    is IOException -> "Couldn't reach Calletia. Check the internet connection."
    else -> e.message ?: "Something went wrong."
}
