// Placeholder, replaced by the real stand-in.
package com.calletia.relay.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class BridgeStandIn(private val relay: RelayStandIn) : Route {
    companion object {
        const val KEY = "business-key"
    }

    override fun answer(request: RecordedRequest): MockResponse? = null
}
