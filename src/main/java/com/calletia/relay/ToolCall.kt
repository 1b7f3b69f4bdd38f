/*
 * Holds one named call with an id, JSON input, and approval defaulting to false.
 */
package com.calletia.relay

import org.json.JSONObject

data class ToolCall(val id: String, val name: String, val input: JSONObject, val approval: Boolean = false)
