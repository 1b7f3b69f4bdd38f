// Stand-in for Calletia's sign-in (dynamic client registration, authorize with PKCE redirecting to
// the app's loopback, tokens, refresh and revoke) and its assistant's streaming route, whose turns
// are made from the owner's message and the relay stand-in's texts. The login form is skipped:
// /authorize signs the owner in at once.
package com.calletia.relay.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CalletiaStandIn(private val relay: RelayStandIn) : Route {
    private class Grant(val clientId: String, val redirect: String, val challenge: String)

    private val clients = ConcurrentHashMap<String, List<String>>()   // client_id to its redirect URIs
    private val codes = ConcurrentHashMap<String, Grant>()
    private val access = ConcurrentHashMap.newKeySet<String>()
    private val refresh = ConcurrentHashMap<String, String>()          // refresh token to client_id

    /** Sessions warmed through /warm. */
    val warmed = CopyOnWriteArrayList<String>()

    /** Expires every access token handed out so far; refresh tokens still renew. */
    fun expire() = access.clear()

    private fun id(prefix: String) = "$prefix-" + UUID.randomUUID().toString().replace("-", "")

    private fun error(code: String, why: String, status: Int = 400) =
        json(JSONObject().put("error", code).put("error_description", why), status)

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    override fun answer(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        return when ("${request.method} ${url.encodedPath}") {
            "POST /register" -> {
                val uris = request.json().optJSONArray("redirect_uris") ?: JSONArray()
                val clientId = id("client")
                clients[clientId] = (0 until uris.length()).map { uris.getString(it) }
                json(JSONObject().put("client_id", clientId).put("redirect_uris", uris).put("token_endpoint_auth_method", "none"), 201)
            }
            "GET /authorize" -> {
                val clientId = url.queryParameter("client_id").orEmpty()
                val redirect = url.queryParameter("redirect_uri").orEmpty()
                if (redirect !in clients[clientId].orEmpty()) return error("invalid_request", "Unknown client or redirect_uri.")
                if (url.queryParameter("code_challenge_method") != "S256") return error("invalid_request", "PKCE S256 is required.")
                val code = id("code")
                codes[code] = Grant(clientId, redirect, url.queryParameter("code_challenge").orEmpty())
                val state = URLEncoder.encode(url.queryParameter("state").orEmpty(), "UTF-8")
                // The code and state are appended after "?", which assumes the redirect URI has no
                // query of its own; OAuth 2.0 requires a server to keep an existing query and add
                // the parameters to it.
                MockResponse().setResponseCode(302).setHeader("location", "$redirect?code=$code&state=$state")
            }
            "POST /token" -> {
                val f = form(request.body.readUtf8())
                val clientId = f["client_id"].orEmpty()
                when (f["grant_type"]) {
                    "authorization_code" -> {
                        val grant = codes.remove(f["code"].orEmpty())
                        val hash = MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray())
                        when {
                            grant == null || grant.clientId != clientId || grant.redirect != f["redirect_uri"] ->
                                error("invalid_grant", "This sign-in code isn't valid.")
                            Base64.getUrlEncoder().withoutPadding().encodeToString(hash) != grant.challenge ->
                                error("invalid_grant", "The PKCE verifier doesn't match.")
                            else -> tokens(clientId)
                        }
                    }
                    "refresh_token" -> if (refresh.remove(f["refresh_token"].orEmpty()) == clientId) tokens(clientId)
                        else error("invalid_grant", "This sign-in has ended. Sign in again.")
                    else -> error("unsupported_grant_type", "Unknown grant type.")
                }
            }
            "POST /revoke" -> { refresh.remove(form(request.body.readUtf8())["token"].orEmpty()); json(JSONObject()) }
            "POST /app/v1/assistant/warm" -> {
                if (request.bearer() !in access) return json(JSONObject().put("error", "invalid_token"), 401)
                warmed.add(request.json().optString("session_id"))
                json(JSONObject())
            }
            "POST /app/v1/assistant/stream" -> {
                if (request.bearer() !in access) {
                    return json(JSONObject().put("error", JSONObject().put("message", "This sign-in has expired.")), 401)
                }
                MockResponse().setHeader("content-type", "text/event-stream").setBody(turn(request.json().optString("message")))
            }
            else -> null
        }
    }

    private fun tokens(clientId: String): MockResponse {
        val token = id("access").also { access.add(it) }
        val renew = id("refresh").also { refresh[it] = clientId }
        // Access tokens here stay valid until expire() is called, not for the 3600 seconds
        // announced in expires_in, which a server honouring that value would enforce.
        return json(JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600)
            .put("refresh_token", renew).put("scope", "read write"))
    }

    /** One assistant turn as `data:` events: a rewrite for a draft, the inbox for news, else an answer from the message. */
    private fun turn(message: String): String {
        val events = StringBuilder()
        fun event(o: JSONObject) = events.append("data: $o\n\n")
        fun text(s: String) = s.chunked(24).forEach { event(JSONObject().put("type", "text").put("delta", it)) }
        when {
            message.contains("Draft:") -> text(rewriteDraft(message))
            message.contains("new", ignoreCase = true) -> {
                val call = id("call")
                event(JSONObject().put("type", "tool_start").put("tool_call_id", call).put("name", "inbox").put("input", JSONObject()))
                val texts = JSONArray(relay.received.map { JSONObject().put("from", it.from).put("text", it.text) })
                event(JSONObject().put("type", "tool_end").put("tool_call_id", call).put("result", JSONObject().put("texts", texts))
                    .put("is_error", false))
                text(if (relay.received.isEmpty()) "No new texts." else "${relay.received.size} new text(s): " +
                    relay.received.joinToString("; ") { "${it.from} said \"${it.text}\"" })
            }
            else -> text("You asked: \"$message\". I can check your texts and calls, or rewrite a first text.")
        }
        event(JSONObject().put("type", "done"))
        return events.toString()
    }
}
