/*
 * Pairs an HTTP status code with its response body parsed as JSON.
 */
package com.calletia.relay

import org.json.JSONObject

data class HttpResult(val status: Int, val body: JSONObject)
