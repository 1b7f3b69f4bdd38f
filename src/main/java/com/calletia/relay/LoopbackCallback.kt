package com.calletia.relay

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * A one-shot HTTP server on the loopback address that catches the sign-in redirect. It answers
 * with a tiny page so the browser tab doesn't sit on a connection error.
 */
class LoopbackCallback : AutoCloseable {
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))

    /** The loopback URL the sign-in redirects to. */
    val redirect: String = "http://127.0.0.1:${server.localPort}/callback"

    /** Waits for the callback carrying [state] and returns its code; the state check rejects other requests. */
    fun await(state: String, timeoutMs: Long): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw SignInError("The sign-in timed out. Try again.")
            server.soTimeout = remaining.toInt()
            val socket = try {
                server.accept()
            } catch (e: SocketTimeoutException) {
                continue // the check above ends the wait once the deadline has passed
            }
            val code = socket.use {
                it.soTimeout = 10_000
                val line = runCatching {
                    it.getInputStream().bufferedReader().readLine()
                }.getOrNull().orEmpty()
                // "GET /callback?code=...&state=... HTTP/1.1"
                val path = line.split(' ').getOrNull(1).orEmpty()
                val query = path.substringAfter('?', "")
                val params = query.split('&').filter { '=' in it }.associate { pair ->
                    URLDecoder.decode(pair.substringBefore('='), "UTF-8") to
                        URLDecoder.decode(pair.substringAfter('='), "UTF-8")
                }
                // Hands the flow back to the app from the browser tab.
                val back = "intent://signed-in#Intent;scheme=calletia;package=" +
                    "com.calletia.bridgerelay;end"
                when {
                    !path.startsWith("/callback") -> { answer(it, "404 Not Found", "Not found."); null }
                    params["state"] != state -> { answer(it, "400 Bad Request", "Not this sign-in."); null }
                    params["code"].isNullOrEmpty() -> {
                        answer(
                            it, "200 OK", "Sign-in cancelled. You can go back to the app.",
                            autoReturnTo = back,
                        )
                        throw SignInError(
                            params["error"]?.let { err -> "Sign-in cancelled ($err)." }
                                ?: "Sign-in cancelled.",
                        )
                    }
                    else -> params["code"].also { _ ->
                        answer(
                            it, "200 OK", "Signed in to Calletia. You can go back to the app.",
                            autoReturnTo = back,
                        )
                    }
                }
            }
            if (code != null) return code
        }
    }

    private fun answer(socket: Socket, status: String, message: String, autoReturnTo: String? = null) {
        // The button leads back when the script's redirect does not.
        val button = autoReturnTo?.let {
            "<p><a href=\"$it\" style=\"font-size:20px\">Back to Calletia</a></p>" +
                "<script>location.href=\"$it\"</script>"
        } ?: ""
        val body = (
            "<!doctype html><meta name=viewport content=\"width=device-width\">" +
                "<body style=\"font:18px sans-serif;padding:24px\"><p>$message$button</body>"
        ).toByteArray()
        val response = "HTTP/1.1 $status\r\ncontent-type: text/html; charset=utf-8\r\n" +
            "content-length: ${body.size}\r\nconnection: close\r\n\r\n"
        socket.getOutputStream().write(response.toByteArray() + body)
    }

    override fun close() {
        server.close()
    }
}
