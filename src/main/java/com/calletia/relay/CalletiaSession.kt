/*
 * Holds one OAuth session and round-trips it as a JSON string: fromJson reads back exactly the
 * five keys that toJson writes.
 */
package com.calletia.relay

import org.json.JSONObject

/** One signed-in OAuth session: the tokens plus who they were issued by. */
data class CalletiaSession(
    val base: String,
    val clientId: String,
    val access: String,
    val refresh: String,
    val expiresAt: Long,
) {
    fun toJson(): String =
        JSONObject()
            .put("base", base)
            .put("clientId", clientId)
            .put("access", access)
            .put("refresh", refresh)
            .put("expiresAt", expiresAt)
            .toString()

    companion object {
        // Throws JSONException when any key is missing, because getString and getLong have no
        // fallback defaults.
        fun fromJson(s: String): CalletiaSession {
            val o = JSONObject(s)
            return CalletiaSession(
                base = o.getString("base"),
                clientId = o.getString("clientId"),
                access = o.getString("access"),
                refresh = o.getString("refresh"),
                expiresAt = o.getLong("expiresAt"),
            )
        }
    }
}
