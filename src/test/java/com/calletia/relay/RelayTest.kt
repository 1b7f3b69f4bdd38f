package com.calletia.relay

import android.Manifest
import android.os.Looper
import com.calletia.relay.stubs.PhoneStandIn
import com.calletia.relay.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn()
    private lateinit var phone: PhoneStandIn
    private var service: ServiceController<RelayService>? = null

    @Before fun setUp() {
        server.configure(app)
        phone = PhoneStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
    }

    @After fun tearDown() {
        service?.destroy()
        server.close()
    }

    private fun start() { service = Robolectric.buildService(RelayService::class.java).create() }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what; log: ${RelayLog.recent().takeLast(8)}", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test fun forwardsATextAndSendsTheReply() {
        start()
        waitFor("the first pass") { Store(app).state != null }
        phone.text("+1 (555) 010-2000", "Do you have time on Friday?")
        waitFor("the reply") { RelayLog.counts.sent == 1 }
        assertEquals("Do you have time on Friday?", server.relay.received.single().text)
        assertEquals("+1 (555) 010-2000", PhoneStandIn.sent.single().to)
        waitFor("the ack") { server.relay.outgoing.single().status == "sent" }
        assertEquals(1, RelayLog.counts.forwarded)
    }
}
