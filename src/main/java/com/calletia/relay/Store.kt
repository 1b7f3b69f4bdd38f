/*
 * Persists relay settings and runtime state as key-value pairs in a private preferences file named
 * "relay", exposing each entry as a property whose getter reads with a default and whose setter
 * writes through an editor. Most setters use asynchronous apply, while the session and state
 * objects are serialized to JSON and written with commit, so those writes finish before the setter
 * returns. Several string setters trim their input, and mcpUrl turns an empty value back into the
 * default endpoint. calletiaAuth passes session accessors to CalletiaAuth, so auth code reads and
 * updates this same stored session.
 */
package com.calletia.relay

import android.content.Context
import android.content.SharedPreferences

/**
 * Same value as CALLETIA_SERVER, so with no stored server the calletia property is true.
 */
const val DEFAULT_SERVER = "https://relay-host.example"

const val CALLETIA_SERVER = "https://relay-host.example"

const val BRIDGE_SERVER = "https://bridge.relay-host.example"

const val DEFAULT_MCP_URL = "https://bridge.relay-host.example/mcp"

/**
 * All durable relay settings and state in one SharedPreferences file.
 */
class Store(ctx: Context) {
    /**
     * Uses the application context so that holding a Store does not keep an Activity or Service
     * alive.
     */
    private val p = ctx.applicationContext.getSharedPreferences("relay", Context.MODE_PRIVATE)

    var server: String
        get() = p.getString("server", DEFAULT_SERVER)!!
        set(v) { p.edit().putString("server", v.trim()).apply() }
    var key: String
        get() = p.getString("key", "")!!
        set(v) { p.edit().putString("key", v.trim()).apply() }

    var businessName: String
        get() = p.getString("businessName", "") ?: ""
        set(v) { p.edit().putString("businessName", v).apply() }

    var enabled: Boolean
        get() = p.getBoolean("enabled", false)
        set(v) { p.edit().putBoolean("enabled", v).apply() }

    /**
     * Defaults to true, unlike every other boolean flag here, which defaults to false.
     */
    var missedCalls: Boolean
        get() = p.getBoolean("missedCalls", true)
        set(v) { p.edit().putBoolean("missedCalls", v).apply() }
    var answerCalls: Boolean
        get() = p.getBoolean("answerCalls", false)
        set(v) { p.edit().putBoolean("answerCalls", v).apply() }
    /**
     * Out-of-range values are clamped on write, so 75 is stored as 60 and -3 as 0; unset reads as
     * 10.
     */
    var answerAfterSeconds: Int
        get() = p.getInt("answerAfterSeconds", 10)
        set(v) { p.edit().putInt("answerAfterSeconds", v.coerceIn(0, 60)).apply() }

    var callBackMissed: Boolean
        get() = p.getBoolean("callBackMissed", false)
        set(v) { p.edit().putBoolean("callBackMissed", v).apply() }

    var includeContacts: Boolean
        get() = p.getBoolean("includeContacts", false)
        set(v) { p.edit().putBoolean("includeContacts", v).apply() }

    var dryRun: Boolean
        get() = p.getBoolean("dryRun", false)
        set(v) { p.edit().putBoolean("dryRun", v).apply() }

    var allow: String
        get() = p.getString("allow", "")!!
        set(v) { p.edit().putString("allow", v).apply() }
    var ignore: String
        get() = p.getString("ignore", "")!!
        set(v) { p.edit().putString("ignore", v).apply() }

    var businessKey: String
        get() = p.getString("businessKey", "")!!
        set(v) { p.edit().putString("businessKey", v.trim()).apply() }

    /** An empty value falls back to the default MCP endpoint. */
    var mcpUrl: String
        get() = p.getString("mcpUrl", DEFAULT_MCP_URL)!!
        set(v) { p.edit().putString("mcpUrl", v.trim().ifEmpty { DEFAULT_MCP_URL }).apply() }

    var anthropicKey: String
        get() = p.getString("anthropicKey", "")!!
        set(v) { p.edit().putString("anthropicKey", v.trim()).apply() }

    /**
     * Store has no setter for this key; it reads as an empty string when unset.
     */
    val anthropicBaseUrl: String get() = p.getString("anthropicBaseUrl", "")!!

    /** The stored session as JSON; null when absent or unreadable. */
    var calletiaSession: CalletiaSession?
        get() {
            // A missing key returns null before parsing, and runCatching turns a parse exception
            // into null, so corrupt JSON also reads as absent.
            val raw = p.getString("calletiaSession", null) ?: return null
            return runCatching { CalletiaSession.fromJson(raw) }.getOrNull()
        }
        set(v) { p.edit().run { if (v == null) remove("calletiaSession") else putString("calletiaSession", v.toJson()); commit() } }

    /** True unless the configured server is the bridge server. */
    val calletia: Boolean
        get() = server != BRIDGE_SERVER

    /**
     * The lambdas go through the calletiaSession property on each call, so CalletiaAuth sees the
     * current stored value and its writes are committed.
     */
    fun calletiaAuth(): CalletiaAuth = CalletiaAuth(server, { calletiaSession }, { calletiaSession = it })

    var campaignDraft: String
        get() = p.getString("campaignDraft", "")!!
        set(v) { p.edit().putString("campaignDraft", v).apply() }

    /** The stored state as JSON; null when absent or unreadable. */
    var state: State?
        get() {
            // Uses the same null-when-absent and null-on-parse-failure handling as
            // calletiaSession.
            val raw = p.getString("state", null) ?: return null
            return runCatching { State.fromJson(raw) }.getOrNull()
        }
        set(v) { p.edit().run { if (v == null) remove("state") else putString("state", v.toJson()); commit() } }
}
