/*
 * Sends JSON or form requests over HttpURLConnection with fixed connect and read timeouts, and
 * returns the status together with the body parsed as JSON. HttpApi wraps http with a base URL and
 * a bearer key and turns any status outside 2xx into a BridgeError. http and httpForm return the
 * status for the caller to check. A body that is missing or is not a JSON object comes back as an
 * empty object.
 */
package com.calletia.relay

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private const val TIMEOUT_MS = 20_000

/** Api over HTTP, authenticated with a bearer key. */
class HttpApi(private val base: String, private val key: String) : Api {
    @Throws(BridgeError::class)
    override fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // trimEnd keeps a base ending in "/" from doubling the slash of a path that starts with
        // one.
        val result = http(method, base.trimEnd('/') + path, body, key)
        if (result.status !in 200..299) {
            // Uses the body's "error" text when present, otherwise something like "HTTP 503", and
            // passes the status along.
            throw BridgeError(result.body.optString("error").ifEmpty { "HTTP ${result.status}" }, result.status)
        }
        return result.body
    }
}

fun http(
    method: String,
    url: String,
    body: JSONObject? = null,
    key: String? = null,
    headers: Map<String, String> = emptyMap(),
): HttpResult {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("accept", "application/json")
        if (key != null) conn.setRequestProperty("authorization", "Bearer $key")
        // Extra headers are set after the defaults, so they can replace accept or authorization.
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("content-type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        // Status 400 and above is read from the error stream, which may be null, so text may be
        // null.
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
        val parsed = try { JSONObject(text.orEmpty()) } catch (e: Exception) { JSONObject() }
        return HttpResult(code, parsed)
    } finally {
        // Runs after both success and exceptions, so the connection is always released.
        conn.disconnect()
    }
}

/** A form POST with a JSON answer; the status is returned, not raised. */
@Throws(IOException::class)
fun httpForm(url: String, fields: Map<String, String>): HttpResult {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.doOutput = true
        conn.setRequestProperty("accept", "application/json")
        conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(CalletiaAuth.form(fields).toByteArray()) }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
        val parsed = try { JSONObject(text.orEmpty()) } catch (e: Exception) { JSONObject() }
        return HttpResult(code, parsed)
    } finally {
        conn.disconnect()
    }
}
