package com.calletia.relay

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authenticates the app against a Calletia deployment with OAuth + PKCE.
 */
class CalletiaAuth(
    base: String,
    private val load: () -> CalletiaSession?,
    private val save: (CalletiaSession?) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Trailing slashes are trimmed so "$base/token" has no double slash and stored sessions
     * compare equal for "x" and "x/".
     */
    val base: String = base.trimEnd('/')
    private val resource = "${this.base}/mcp"

    /** The current session, scoped to this base URL so a switch of sites signs in again. */
    val session: CalletiaSession? get() = load().takeIf { it?.base == base }

    val signedIn: Boolean get() = session != null

    /** Dynamic client registration — public client, no secret. */
    fun register(redirect: String, name: String): String {
        val r = http(
            "POST", "$base/register",
            JSONObject()
                .put("client_name", name)
                .put("redirect_uris", JSONArray().put(redirect))
                .put("token_endpoint_auth_method", "none")
                .put("grant_types", JSONArray().put("authorization_code").put("refresh_token"))
                .put("response_types", JSONArray().put("code"))
        )
        val clientId = r.body.optString("client_id")
        // An empty client_id fails whatever the HTTP status.
        if (clientId.isEmpty()) throw SignInError("Calletia didn't register this phone's sign-in (HTTP ${r.status}). Try again.")
        return clientId
    }

    /** The authorize URL to open in the browser. `prompt=login` always shows the login form. */
    fun authorizeUrl(clientId: String, redirect: String, pkce: Pkce): String {
        val q = form(
            mapOf(
                "response_type" to "code", "client_id" to clientId, "redirect_uri" to redirect,
                "code_challenge" to pkce.challenge, "code_challenge_method" to "S256",
                "state" to pkce.state, "scope" to "read write", "resource" to resource,
                "prompt" to "login",
            )
        )
        return "$base/authorize?$q"
    }

    /** Exchange an auth code for an access + refresh token pair, and persist it. */
    fun exchange(clientId: String, code: String, redirect: String, verifier: String): CalletiaSession =
        tokens(
            clientId,
            mapOf(
                "grant_type" to "authorization_code", "code" to code,
                "redirect_uri" to redirect, "client_id" to clientId,
                "code_verifier" to verifier, "resource" to resource,
            ),
            old = null,
        )

    /**
     * POST the token endpoint, persist on success. A refresh that comes back without a new
     * refresh token keeps the old one (rotation is optional).
     */
    private fun tokens(clientId: String, fields: Map<String, String>, old: CalletiaSession?): CalletiaSession {
        val r = httpForm("$base/token", fields)
        val access = r.body.optString("access_token")
        // A 2xx reply without access_token also counts as failure.
        if (r.status !in 200..299 || access.isEmpty()) {
            // Message prefers error_description, then error, then the HTTP status.
            throw SignInError(r.body.optString("error_description").ifEmpty { r.body.optString("error").ifEmpty { "HTTP ${r.status}" } })
        }
        // expires_in defaults to 3600 s: at now = T this gives T + 3,600,000 ms. A first exchange
        // with no refresh_token stores an empty one.
        val s = CalletiaSession(
            base = base,
            clientId = clientId,
            access = access,
            refresh = r.body.optString("refresh_token").ifEmpty { old?.refresh ?: "" },
            expiresAt = now() + r.body.optLong("expires_in", 3600L) * 1000,
        )
        save(s)
        return s
    }

    /** A valid access token — refreshing if it's within a minute of expiry. Throws if signed out. */
    @Synchronized
    fun accessToken(): String {
        // Synchronized with renew and signOut, so two callers can't spend the same refresh token
        // at once.
        var s = session ?: throw SignInError("Sign in with Calletia on the Assistant screen.")
        // Refreshes within 60 seconds of expiry: expiresAt = now + 30,000 triggers a refresh, now
        // + 90,000 does not.
        if (s.expiresAt - 60_000 <= now()) s = refresh(s)
        return s.access
    }

    /**
     * Renew on demand. True if a valid session still holds after the attempt; a failed refresh
     * means it's spent, so sign in again.
     */
    @Synchronized
    fun renew(): Boolean {
        val s = session ?: return false
        try {
            refresh(s)
            return true
        } catch (e: SignInError) {
            // Only a SignInError clears the session; an IOException propagates and leaves it
            // stored.
            save(null)
            return false
        }
    }

    private fun refresh(s: CalletiaSession): CalletiaSession =
        tokens(
            s.clientId,
            mapOf(
                "grant_type" to "refresh_token", "refresh_token" to s.refresh,
                "client_id" to s.clientId, "resource" to resource,
            ),
            old = s,
        )

    /** Best-effort revoke server-side, then forget the session locally either way. */
    @Synchronized
    fun signOut() {
        // Revoke failures, network ones included, are swallowed; the local session is cleared
        // regardless.
        session?.let { s ->
            runCatching { httpForm("$base/revoke", mapOf("token" to s.refresh, "client_id" to s.clientId)) }
        }
        save(null)
    }

    /**
     * The whole browser flow: listen on the loopback redirect, open the user's browser via [open]
     * (a URL), wait for the callback, and exchange the code.
     */
    fun signIn(name: String, open: (url: String) -> Unit, timeoutMs: Long = 600_000L): CalletiaSession =
        LoopbackCallback().use { listener ->
            val pkce = Pkce.create()
            // A new client is registered each sign-in, bound to this listener's redirect.
            val clientId = register(listener.redirect, name)
            open(authorizeUrl(clientId, listener.redirect, pkce))
            val code = listener.await(pkce.state, timeoutMs)
            // The listener stays open until the exchange finishes and closes on any exit.
            tradeWhenBack(clientId, code, listener.redirect, pkce.verifier)
        }

    /**
     * Exchanges the code, retrying connection errors (IOException) once a second for up to four
     * minutes. Other errors are server responses and aren't retried.
     */
    private fun tradeWhenBack(clientId: String, code: String, redirect: String, verifier: String): CalletiaSession {
        // Four minutes (240,000 ms), timed by the system clock rather than the injected now().
        val deadline = System.currentTimeMillis() + 240_000L
        // Only IOException is retried, once a second; a SignInError from the server propagates at
        // once.
        while (true) {
            try {
                return exchange(clientId, code, redirect, verifier)
            } catch (e: IOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(1_000L)
            }
        }
    }

    companion object {
        /**
         * URLEncoder encodes spaces as '+', so scope "read write" is sent as "read+write".
         */
        fun form(fields: Map<String, String>): String =
            fields.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
    }
}
