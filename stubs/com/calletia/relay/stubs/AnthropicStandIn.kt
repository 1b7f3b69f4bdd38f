// Placeholder, replaced by the real stand-in.
package com.calletia.relay.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class AnthropicStandIn(private val bridge: BridgeStandIn) : Route {
    companion object {
        const val KEY = "anthropic-key"
    }

    override fun answer(request: RecordedRequest): MockResponse? = null
}
