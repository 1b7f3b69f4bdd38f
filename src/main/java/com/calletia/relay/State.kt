package com.calletia.relay

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** What the relay remembers between passes: how far into the texts it has read,
 *  which of them are still unacknowledged,
 *  and how far into the call log it had looked when calls started being watched. */
data class State(val lastSmsId: Long, val lastCallId: Long? = null, val unacked: List<String> = emptyList()) {

    /**
     * lastCallId is left out when null, and fromJson reads its absence back as null.
     */
    fun toJson(): String = JSONObject().put("lastSmsId", lastSmsId)
        .also { if (lastCallId != null) it.put("lastCallId", lastCallId) }
        .put("unacked", JSONArray(unacked))
        .toString()

    companion object {
        // Throws if lastSmsId is missing; a missing unacked list becomes empty.
        @Throws(JSONException::class)
        fun fromJson(s: String): State {
            val o = JSONObject(s)
            val arr = o.optJSONArray("unacked") ?: JSONArray()
            return State(
                lastSmsId = o.getLong("lastSmsId"),
                lastCallId = if (o.has("lastCallId")) o.getLong("lastCallId") else null,
                unacked = (0 until arr.length()).map { arr.get(it).toString() },
            )
        }
    }
}
