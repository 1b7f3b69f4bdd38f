/*
 * Starts RelayService as Android creates it and follows its passes through the phone and the
 * server. Each test covers one case: forwarding texts, missed-call text-backs, dry run, socket
 * pushes, contact skipping, failed sends and refused keys. The calls side covers answering,
 * dialling and call-backs, and Filters and Ulaw are also tested on their own. Before each test,
 * setUp grants the SMS, contact and call-log permissions and rewinds the stored cursors to 0.
 * Store changes a test needs must come before start(), and tearDown destroys whichever service
 * start() made last.
 */
package com.calletia.relay

import android.Manifest
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.calletia.relay.stubs.PhoneStandIn
import com.calletia.relay.stubs.RelayStandIn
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
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration

/** The relay loop and the AI calls, through RelayService as Android starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn()
    private val phone = PhoneStandIn.install()
    private val store = Store(app)
    /**
     * Holds the last started service so tearDown can destroy it; each start() replaces it.
     */
    private var service: ServiceController<RelayService>? = null

    @Before fun setUp() {
        server.configure(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
        // Read from the start of the inbox and call log, as if the relay had been on before they came in.
        store.state = State(lastSmsId = 0, lastCallId = 0)
    }

    @After fun tearDown() {
        service?.destroy()
        server.close()
    }

    private fun start() { service = Robolectric.buildService(RelayService::class.java).create() }

    private fun log() = RelayLog.recent().joinToString("\n")

    @Test fun forwardsATextAndSendsTheReply() {
        phone.text("+1 (555) 010-2000", "Do you have time on Friday?")
        start()
        // The server queues a reply to the forwarded text; its status turning "sent" shows the
        // phone sent it and acknowledged it.
        until("the reply to be acked") { server.relay.outgoing.singleOrNull()?.status == "sent" }
        assertEquals("Do you have time on Friday?", server.relay.received.single().text)
        // The reply goes to the number exactly as the inbox held it, formatting included.
        assertEquals("+1 (555) 010-2000", PhoneStandIn.sent.single().to)
        assertEquals(1, RelayLog.counts.forwarded)
        assertEquals(1, RelayLog.counts.sent)
        // With call answering left at its stored default, the phone ends up telling the server it
        // takes no calls.
        until("the phone to say it takes no calls") { server.relay.ready == false }
    }

    @Test fun reportsAMissedCallSoTheServerTextsBack() {
        // The text the phone sends back for a missed call is this one, as the last assertion
        // checks.
        server.relay.missedCallText = "Sorry we missed you. How can we help?"
        phone.call("5550102001")
        start()
        until("the text back") { RelayLog.counts.sent == 1 }
        assertEquals("5550102001", server.relay.missed.single().from)
        assertEquals(1, RelayLog.counts.missedCalls)
        assertEquals("Sorry we missed you. How can we help?", PhoneStandIn.sent.single().text)
    }

    @Test fun dryRunSendsNothing() {
        store.dryRun = true
        // Queued before the service exists, so the first pass picks it up; the ack is what moves
        // its status off "queued".
        val reply = server.relay.send("5550102002", "See you at 3")
        start()
        until("the ack") { reply.status != "queued" }
        assertEquals("dry run", reply.why)
        assertTrue(PhoneStandIn.sent.isEmpty())
        assertTrue(log().contains("dry run, not sent to 5550102002"))
    }

    @Test fun socketPushStartsAPassAtOnce() {
        start()
        until("the socket") { server.relay.socketsOpen == 1 }
        Thread.sleep(1_500) // the passes the connection started are over; the next poll is 10 s away
        server.relay.send("5550102003", "Your table is ready")
        // Six seconds is shorter than the 10 s poll, so only the socket push can get the reply
        // sent in time.
        until("the pushed reply", seconds = 6) { RelayLog.counts.sent == 1 }
    }

    @Test fun savedContactsAreSkippedAgainOnceForwardingThemIsTurnedOff() {
        phone.contact("555-010-2006")
        start()
        until("the socket") { server.relay.socketsOpen == 1 }
        Thread.sleep(1_500) // the first pass has read the contacts; the next poll is 10 s away
        // Each send below is a marker: once it is sent, a pass has run with the setting just
        // changed.
        store.includeContacts = true
        server.relay.send("5550102007", "Forwarding contacts too")
        until("the pass with contacts forwarded") { RelayLog.counts.sent == 1 }
        store.includeContacts = false
        phone.text("555-010-2006", "It's me, see you tonight")
        server.relay.send("5550102007", "Skipping contacts again")
        until("the pass with contacts skipped") { RelayLog.counts.sent >= 2 }
        // Nothing was forwarded: the contact's text fell in a pass with contacts skipped again.
        assertTrue(server.relay.received.isEmpty())
        assertTrue(log().contains("skipped 1 saved contact"))
    }

    @Test fun failedSendIsCountedAndStillAcked() {
        // Every send now ends with the radio-off result code; the relay still acks it, as failed,
        // with the reason worded.
        PhoneStandIn.failWith = SmsManager.RESULT_ERROR_RADIO_OFF
        val reply = server.relay.send("5550102004", "We open at 9")
        start()
        until("the ack") { reply.status == "failed" }
        assertEquals("radio off", reply.why)
        assertEquals(1, RelayLog.counts.failed)
        assertTrue(log().contains("FAILED to text 5550102004: radio off"))
    }

    @Test fun refusalIsLoggedAndAcknowledgedMissedCallsStopBeingWatched() {
        // The server refuses this key; the relay only logs the refusal, which the wait below looks
        // for.
        store.key = "wrong"
        start()
        until("the refusal") { log().contains("bridge refused: this relay key isn't known") }
        service?.destroy()
        // Without a missed-call text the server wants no missed calls: watching stops.
        store.key = RelayStandIn.KEY
        phone.call("5550102005")
        start()
        // A null lastCallId means the relay stopped reading the call log, so the missed call is
        // never reported.
        until("watching to stop") { store.state?.lastCallId == null }
        assertEquals(0, RelayLog.counts.missedCalls)
    }

    /**
     * Turns on AI answering after answerAfter seconds and grants the runtime permissions
     * CallAnswerer lists plus two system-only ones, all before start so the created service sees
     * them; it then waits for the phone to tell the server it takes calls.
     */
    private fun callsOn(answerAfter: Int) {
        store.answerCalls = true
        store.answerAfterSeconds = answerAfter
        shadowOf(app).grantPermissions(*CallAnswerer.runtime.toTypedArray(),
            Manifest.permission.CAPTURE_AUDIO_OUTPUT, Manifest.permission.MODIFY_PHONE_STATE)
        start()
        until("the phone to say it places calls") { server.relay.ready == true }
    }

    /**
     * Call states set on this shadow reach the listeners registered with TelephonyManager, as a
     * ring would.
     */
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    @Test fun aiAnswersARingingCallWithTwoWayVoice() {
        // The caller says one steady sound, 20 ms at a time, as a microphone would deliver it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read blocks 20 ms and fills the requested samples with 1000, so frames arriving
            // at the server can be checked sample by sample.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20); a.fill(1000, off, off + n); return n
            }
        })
        callsOn(answerAfter = 1)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+1 555 010 3000")
        // Moving the main looper one second ahead lets the one-second answer delay run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The number is logged in E.164 form: "+1 555 010 3000" becomes +15550103000.
        until("the AI to answer") { log().contains("calls: the AI answered +15550103000") }
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+1 555 010 3000")
        val call = server.relay.calls.single()
        // The server-side call gets its seconds when the agent ends it.
        until("the agent to hang up") { call.seconds != null }
        assertEquals("+15550103000", call.from)
        assertTrue(call.started)
        assertEquals(1, call.marksAcked)
        // Every frame is 20 ms at 8 kHz in mu-law, and decodes back to what the caller said.
        assertTrue(call.heard.all { it.size == 160 && Ulaw.decode(it).all { s -> s in 960..1040 } })
        assertEquals(1, RelayLog.counts.aiAnswered)
    }

    @Test fun orderedCallIsDialledAndUnansweredIsReportedAsNoAnswer() {
        callsOn(answerAfter = 10)
        val call = server.relay.orderCall("+15550103001")
        until("the dial") { log().contains("calls: the AI is calling +15550103001") }
        // The "+" of the number is percent-encoded in the tel: URI as %2B.
        assertEquals("tel:%2B15550103001", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.toString())
        // 41 seconds of main-looper time pass with the call never going off-hook, after which the
        // relay reports it unanswered, with 0 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        until("the report") { call.outcome != null }
        assertEquals("no-answer", call.outcome)
        assertEquals(0, call.seconds)
    }

    @Test fun missedCallIsCalledBackAndIgnoredNumbersAreNotAnswered() {
        store.callBackMissed = true
        // Stored with dashes; the ringing number below matches it by digits.
        store.ignore = "555-010-3003"
        // A 60 s answer delay leaves the second call time to ring out unanswered.
        callsOn(answerAfter = 60)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550103003")
        // Checked with no wait: the refusal is logged as soon as the ignored number rings.
        assertTrue(log().contains("calls: not answering a saved contact or ignored number"))
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550103002")
        // The call-log entry lands before ringing ends, so the relay can see the unanswered call
        // as missed.
        phone.call("5550103002")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        // The call-back is asked for only after main-looper time moves on; 46 seconds covers it
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        until("the call back") { log().contains("calls: the AI will call back +15550103002") }
        assertEquals(listOf("+15550103002"), server.relay.callBacksAsked)
    }

    @Test fun textsAndCallsAreSkippedForTheirReasons() {
        // 5550104001 is both a saved contact and allowed, and allow wins, so its text goes
        // through.
        val skip = Skip(contacts = setOf("5550104000", "5550104001"), ignore = setOf("5550104002"), allow = setOf("5550104001"))
        val texts = Filters.texts(listOf(
            SmsRow(1, "5550104000", "hi", 10), SmsRow(2, "+1 555 010 4001", "hi", 11), SmsRow(3, "55501", "hi", 12),
            SmsRow(4, "5550104002", "hi", 13), SmsRow(5, "5550104003", "  ", 14),
            SmsRow(6, "5550104003", "Your verification code is 482913", 15), SmsRow(7, "5550104003", "hi", 16),
        ), after = 1, skip)
        // Row 1 is not after cursor 1 and is dropped without being counted; ids are
        // "android-sms-", the row id and its last value.
        assertEquals(listOf("android-sms-2-11", "android-sms-7-16"), texts.items.map { it.id })
        // Row 3's "55501" is a short code, row 5's blank text counts as no text, and row 6's
        // verification message looks like a login code.
        assertEquals(mapOf("short code" to 1, "ignore list" to 1, "no text" to 1, "looks like a login code" to 1), texts.skipped)
        // The cursor ends at 7, row 7's id, though rows before it were skipped.
        assertEquals(7L, texts.cursor)

        val calls = Filters.calls(listOf(
            CallRow(1, "5550104000", 10, 3, 1), CallRow(2, "5550104003", 11, 1, 1), CallRow(3, "", 12, 3, 2),
            CallRow(4, "611", 13, 3, 1), CallRow(5, "5550104002", 14, 5, 1), CallRow(6, "5550104003", 15, 4, 1),
        ), after = 0, skip)
        // Only row 6 passes: row 1 is a contact, row 3 has no number, 611 is a short code, row 5
        // is on the ignore list, and row 2 is neither listed nor counted.
        assertEquals(listOf("5550104003" to 15L), calls.items.map { it.from to it.at })
        assertEquals(mapOf("saved contact" to 1, "hidden number" to 1, "short code" to 1, "ignore list" to 1), calls.skipped)
    }

    @Test fun ulawRoundTripsEverySampleWithinItsStep() {
        // Every 16-bit value from -32768 to 32767.
        val pcm = ShortArray(65536) { (it - 32768).toShort() }
        Ulaw.decode(Ulaw.encode(pcm)).forEachIndexed { i, back ->
            val s = pcm[i].toInt().coerceIn(-32635, 32635)
            // The allowed error grows with the sample: 8 at 0, 70 at 1000, 2047 at 32635.
            assertTrue("$s came back as $back", Math.abs(back - s) <= (Math.abs(s) + 132) / 16)
        }
    }
}
