// Stand-in: one local server on 127.0.0.1 for everything the app talks to over the network (the
// relay server, the Business Bridge MCP, Calletia's sign-in and assistant, the Anthropic Messages
// API), so the app runs whole under Robolectric without the real services.
package com.calletia.relay.stubs

import android.content.Context
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress

/** One part of the stand-in: answers the requests it owns, null for the rest. */
interface Route {
    fun answer(request: RecordedRequest): MockResponse?
}

fun json(o: Any, status: Int = 200): MockResponse =
    MockResponse().setResponseCode(status).setHeader("content-type", "application/json").setBody(o.toString())

fun RecordedRequest.json(): JSONObject = runCatching { JSONObject(body.readUtf8()) }.getOrElse { JSONObject() }

/** A phone number as the stand-ins compare them: its last ten digits. */
fun digits(number: String) = number.filter { it.isDigit() }.takeLast(10)

/** The opt-out word, as people and first texts say it. */
val STOP = Regex("\\bstop\\b", RegexOption.IGNORE_CASE)

fun RecordedRequest.bearer(): String = getHeader("authorization").orEmpty().removePrefix("Bearer ")

class StandIn : AutoCloseable {
    private val server = MockWebServer()
    val url: String
    val relay: RelayStandIn
    val bridge: BridgeStandIn
    val calletia: CalletiaStandIn
    val anthropic: AnthropicStandIn

    init {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        relay = RelayStandIn(url)
        bridge = BridgeStandIn(relay)
        calletia = CalletiaStandIn(relay)
        anthropic = AnthropicStandIn()
        val routes = listOf(relay, bridge, calletia, anthropic)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes.firstNotNullOfOrNull { it.answer(request) } ?: json(JSONObject().put("error", "not found"), 404)
        }
    }

    /**
     * Points the app's settings at this server: the relay (Calletia mode), the bridge's MCP and
     * the Anthropic API, each with the key the stand-in accepts.
     */
    fun configure(ctx: Context) {
        ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).edit()
            .putString("server", url).putString("key", RelayStandIn.KEY)
            .putString("mcpUrl", "$url/mcp").putString("businessKey", BridgeStandIn.KEY)
            .putString("anthropicKey", AnthropicStandIn.KEY).putString("anthropicBaseUrl", url)
            .commit()
    }

    override fun close() = server.shutdown()
}
