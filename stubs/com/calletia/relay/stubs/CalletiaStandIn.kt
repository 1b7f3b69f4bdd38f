// Placeholder, replaced by the real stand-in.
package com.calletia.relay.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CalletiaStandIn(private val relay: RelayStandIn) : Route {
    companion object {
        const val KEY = ""
    }

    override fun answer(request: RecordedRequest): MockResponse? = null
}
