package com.calletia.relay

import org.json.JSONArray
import org.json.JSONObject

// The Business Bridge's MCP surface: JSON-RPC calls over HTTP to one URL with
// one key, the same tools and the same auth an MCP client would use.
class BridgeMcp(private val post: (JSONObject) -> HttpResult) {

    companion object {
        // The only tools the app will ever ask for.
        val BUSINESS_TOOLS = setOf(
            "profile",
            "inbox",
            "read_thread",
            "reply",
            "send_outreach",
            "outreach_report",
            "set_missed_call_text",
            "set_status",
            "close_thread",
        )

        // Tools that send something or change the agent's behavior, and so
        // need approval.
        val NEEDS_APPROVAL = setOf(
            "reply",
            "send_outreach",
            "set_missed_call_text",
            "set_status",
            "close_thread",
        )
    }

    // [post] runs one JSON-RPC body, blocking, and returns what came back.
    constructor(url: String, key: String) : this({ body ->
        http(
            "POST", url, body, key,
            mapOf(
                "accept" to "application/json, text/event-stream",
                "x-client-name" to "calletia-relay-android",
            ),
        )
    })

    /**
     * Each request carries the next id, starting at 1.
     */
    private var id = 0

    private fun rpc(method: String, params: JSONObject): JSONObject {
        val body = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", ++id)
            .put("method", method)
            .put("params", params)
        val result = post(body)

        // A rejected key is fixed on the Campaigns screen, so say so rather
        // than "error".
        if (result.status == 401 || result.status == 403) {
            throw BridgeError(
                "Business Bridge didn't accept the business key. Check it on the Campaigns screen.",
                result.status,
            )
        }

        // A JSON-RPC error body is checked before the status, so its message wins over a bare
        // "HTTP 500".
        result.body.optJSONObject("error")?.let { error ->
            throw BridgeError(
                error.optString("message").ifEmpty { "Business Bridge answered HTTP ${result.status}" },
                result.status,
            )
        }
        if (result.status !in 200..299) {
            throw BridgeError("Business Bridge answered HTTP ${result.status}", result.status)
        }
        // A missing result becomes an empty object, so callers read defaults instead of null.
        return result.body.optJSONObject("result") ?: JSONObject()
    }

    // The business tools this bridge exposes, read fresh on every call.
    fun tools(): List<McpTool> {
        // Tools outside BUSINESS_TOOLS are dropped even when the server lists them. A missing
        // tools array gives an empty list.
        val list = rpc("tools/list", JSONObject()).optJSONArray("tools") ?: JSONArray()
        return (0 until list.length())
            .map { list.getJSONObject(it) }
            .filter { it.optString("name") in BUSINESS_TOOLS }
            .map {
                // The filter already matched the name against BUSINESS_TOOLS. The description
                // falls back to the name when blank.
                McpTool(
                    name = it.getString("name"),
                    description = it.optString("description").ifEmpty { it.getString("name") },
                    inputSchema = it.optJSONObject("inputSchema") ?: JSONObject(),
                )
            }
    }

    // One tool call. A tool that declines answers with isError:true and a text
    // block saying why, so that comes back as an error, not as a result.
    fun call(name: String, args: JSONObject = JSONObject()): JSONObject {
        val result = rpc("tools/call", JSONObject().put("name", name).put("arguments", args))
        val content = result.optJSONArray("content") ?: JSONArray()
        // Only the first text block is read. Later blocks are ignored.
        val text = (0 until content.length())
            .map { content.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "text" }
            ?.optString("text").orEmpty()

        // Thrown without a status, since the HTTP exchange itself succeeded.
        if (result.optBoolean("isError")) {
            throw BridgeError(text.ifEmpty { "$name failed" })
        }

        // structuredContent takes precedence over the text block.
        result.optJSONObject("structuredContent")?.let { return it }
        // Without a structuredContent block, read the text as JSON, falling
        // back to wrapping it as plain text.
        return try {
            // "{\"ok\":true}" parses as JSON. "done", or empty text, becomes {"text":"done"} or
            // {"text":""}.
            JSONObject(text)
        } catch (_: Exception) {
            JSONObject().put("text", text)
        }
    }

    // Hand one message to the server's campaign scheduler. Returns when it is
    // scheduled to send.
    fun queue(to: String, message: String, name: String, tag: String): String {
        // An empty name or tag is left out rather than sent as "".
        val sent = call(
            "send_outreach",
            JSONObject()
                .put("to", to)
                .put("message", message)
                .also { if (name.isNotEmpty()) it.put("name", name) }
                .also { if (tag.isNotEmpty()) it.put("tag", tag) },
        )
        // Returns an empty string when the server gives no sends_at.
        return sent.optString("sends_at")
    }

    fun report(): OutreachReport = OutreachReport.fromJson(call("outreach_report"))
}
