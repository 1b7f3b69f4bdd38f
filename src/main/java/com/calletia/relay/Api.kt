package com.calletia.relay

import org.json.JSONObject

/** The relay server: one JSON request, the JSON answer back. */
interface Api {
    fun request(method: String, path: String, body: JSONObject?): JSONObject
}
