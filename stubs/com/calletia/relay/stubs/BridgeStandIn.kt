// Stand-in for the Business Bridge MCP at /mcp: JSON-RPC tools/list and tools/call for the
// business tools, done on the relay stand-in's texts and outbox, so outreach queued here is sent
// by the phone and its report counts what was really sent, failed, replied and opted out.
package com.calletia.relay.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

class BridgeStandIn(private val relay: RelayStandIn) : Route {
    companion object {
        const val KEY = "business-key"
    }

    /** The business the bridge speaks for. */
    val profile: JSONObject = JSONObject().put("name", "Bright Home Cleaning").put("phone", "5550100000")
        .put("hours", "Mon-Fri 8am-6pm").put("services", JSONArray().put("house cleaning").put("move-out cleaning"))

    /** Each conversation's status by number (last ten digits); close_thread sets "closed". */
    val statuses = ConcurrentHashMap<String, String>()

    // Name, description, then properties as name to JSON type; the required ones are marked "!".
    private val tools = listOf(
        Triple("profile", "The business's name, phone, hours and services.", listOf<String>()),
        Triple("inbox", "Texts people sent the business, newest last, with each conversation's status.", listOf()),
        Triple("read_thread", "Every text to and from one number.", listOf("number!")),
        Triple("reply", "Text a reply to someone who texted the business.", listOf("to!", "text!")),
        Triple("send_outreach", "Text someone first. The message must say how to opt out (\"stop\").",
            listOf("to!", "message!", "name", "tag")),
        Triple("outreach_report", "Outreach results: totals per tag and every first text's status.", listOf()),
        Triple("set_missed_call_text", "Set the text sent back to missed calls.", listOf("text!")),
        Triple("set_status", "Set a conversation's status.", listOf("number!", "status!")),
        Triple("close_thread", "Close a conversation.", listOf("number!")),
    )

    override fun answer(request: RecordedRequest): MockResponse? {
        if (request.requestUrl?.encodedPath != "/mcp") return null
        if (request.bearer() != KEY) return json(JSONObject().put("error", "unknown business key"), 401)
        val rpc = request.json()
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", rpc.opt("id"))
        val params = rpc.optJSONObject("params") ?: JSONObject()
        return json(when (rpc.optString("method")) {
            "tools/list" -> reply.put("result", JSONObject().put("tools", JSONArray(tools.map { (name, about, props) ->
                val properties = JSONObject()
                props.forEach { properties.put(it.trimEnd('!'), JSONObject().put("type", "string")) }
                JSONObject().put("name", name).put("description", about).put("inputSchema", JSONObject()
                    .put("type", "object").put("properties", properties)
                    .put("required", JSONArray(props.filter { it.endsWith("!") }.map { it.trimEnd('!') })))
            })))
            "tools/call" -> reply.put("result", call(params.optString("name"), params.optJSONObject("arguments") ?: JSONObject()))
            else -> reply.put("error", JSONObject().put("code", -32601).put("message", "no method ${rpc.optString("method")}"))
        })
    }

    private fun ok(out: JSONObject) = JSONObject().put("structuredContent", out)
        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", out.toString())))

    private fun refused(why: String) = JSONObject().put("isError", true)
        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", why)))

    private fun call(name: String, args: JSONObject): JSONObject = when (name) {
        "profile" -> ok(profile)
        "inbox" -> ok(JSONObject().put("texts", JSONArray(relay.received.map {
            JSONObject().put("from", it.from).put("text", it.text).put("status", statuses[digits(it.from)] ?: "open")
        })))
        "read_thread" -> {
            val number = digits(args.optString("number"))
            val texts = relay.received.filter { digits(it.from) == number }.map { JSONObject().put("from", "them").put("text", it.text) } +
                relay.outgoing.filter { digits(it.to) == number }.map { JSONObject().put("from", "us").put("text", it.text) }
            ok(JSONObject().put("number", number).put("status", statuses[number] ?: "open").put("texts", JSONArray(texts)))
        }
        "reply" -> ok(JSONObject().put("id", relay.send(args.optString("to"), args.optString("text")).id).put("status", "queued"))
        "send_outreach" -> {
            val message = args.optString("message")
            if (!STOP.containsMatchIn(message)) refused("Refused: the message must tell people they can reply stop to opt out.")
            else {
                val out = relay.send(args.optString("to"), message,
                    args.optString("name").ifEmpty { null }, args.optString("tag").ifEmpty { null }, outreach = true)
                // The phone sends from the outbox at once, so the text is due now.
                ok(JSONObject().put("id", out.id).put("sends_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()))
            }
        }
        "outreach_report" -> {
            val totals = JSONObject()
            val texts = JSONArray()
            relay.outgoing.filter { it.outreach }.forEach {
                val tag = it.tag ?: "untagged"
                val t = totals.optJSONObject(tag) ?: JSONObject().put("texted", 0).put("failed", 0).put("replied", 0).put("opted_out", 0)
                fun count(key: String, yes: Boolean) { if (yes) t.put(key, t.getInt(key) + 1) }
                count("texted", it.status == "sent")
                count("failed", it.status == "failed")
                count("replied", it.reply != null && !it.optedOut)
                count("opted_out", it.optedOut)
                totals.put(tag, t)
                texts.put(JSONObject().put("to", it.to).put("name", it.name ?: JSONObject.NULL).put("tag", it.tag ?: JSONObject.NULL)
                    .put("first_text", it.text).put("status", it.status).put("reply", it.reply ?: JSONObject.NULL)
                    .put("opted_out", it.optedOut))
            }
            ok(JSONObject().put("totals", totals).put("texts", texts))
        }
        "set_missed_call_text" -> { relay.missedCallText = args.optString("text"); ok(JSONObject().put("text", "Missed-call text set.")) }
        "set_status" -> { statuses[digits(args.optString("number"))] = args.optString("status"); ok(JSONObject().put("text", "Status set.")) }
        "close_thread" -> { statuses[digits(args.optString("number"))] = "closed"; ok(JSONObject().put("text", "Conversation closed.")) }
        else -> refused("No tool named $name.")
    }
}
