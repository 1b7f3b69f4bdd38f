package com.calletia.relay

import android.content.Intent
import com.calletia.relay.AgentEvent.Status
import com.calletia.relay.Assistant.Item
import com.calletia.relay.stubs.RelayStandIn
import com.calletia.relay.stubs.StandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandIn()
    private val store = Store(app)

    @Before fun setUp() {
        Assistant.reset()
        standIn.configure(app)
    }

    @After fun tearDown() {
        Assistant.reset()
        standIn.close()
    }

    /** Sends as the Assistant tab does and waits for the turn to end. */
    private fun say(text: String) {
        Assistant.send(app, text)
        until("the turn to end") { !Assistant.busy }
    }

    private fun tools() = Assistant.items.filterIsInstance<Item.Tool>().map { it.event }

    private fun replies() = Assistant.items.filterIsInstance<Item.Reply>().map { it.text }

    private fun tab(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(EXTRA_TAB, "assistant")).setup().get()

    /** Types a message on the tab and taps Send. */
    private fun MainActivity.type(text: String) {
        field("Message the assistant").setText(text)
        tap("Send")
    }

    @Test fun bridgeChatRunsApprovedToolsOnly() {
        store.server = BRIDGE_SERVER
        val screen = tab()
        screen.tap(SUGGESTIONS[0])
        until("the reply") { !Assistant.busy }
        assertEquals(Item.User(SUGGESTIONS[0]), Assistant.items[0])
        assertTrue(screen.shown().any { it.contains("I can read the outreach results") })

        screen.type("Text 555-123-4567: we have openings this Friday.")
        until("an approval") { screen.shown().contains("Approve") }
        screen.tap("Approve")
        until("the turn to end") { !Assistant.busy }
        val sent = standIn.relay.outgoing.single()
        assertEquals("5551234567", sent.to)
        assertTrue(sent.text.startsWith("we have openings this Friday.") && "stop" in sent.text)
        assertEquals(Status.DONE, tools().single().status)
        assertTrue(replies().last().startsWith("Done."))

        screen.type("Set the missed-call text: Sorry we missed you!")
        until("an approval") { screen.shown().contains("Decline") }
        screen.tap("Decline")
        until("the turn to end") { !Assistant.busy }
        assertEquals(Status.DECLINED, tools().last().status)
        assertNull(standIn.relay.missedCallText)
        assertTrue(screen.shown().contains("declined"))
        // Reading the results sends nothing, so it runs without asking.
        standIn.relay.send("5550002222", "Hi Ann, say stop to opt out", "Ann", "A", outreach = true)
        say("How are the results?")
        val report = tools().last()
        assertEquals("outreach_report" to Status.DONE, report.call.name to report.status)
        assertTrue(report.preview!!.contains("\"name\":\"Ann\""))
        // The Assistant's own first text, with no name or tag, counts too.
        assertTrue(report.preview!!.contains("\"untagged\""))
        assertEquals(2, standIn.relay.outgoing.size)
    }

    @Test fun refusedKeysShowASentence() {
        store.server = BRIDGE_SERVER
        store.anthropicKey = "wrong"
        say("Hello")
        assertEquals(Item.Problem("The Anthropic API key was refused. Check it on the Assistant screen."), Assistant.items.last())

        store.businessKey = "wrong"
        say("Hello")
        assertEquals(Item.Problem("Business Bridge didn't accept the business key. Check it on the Campaigns screen."), Assistant.items.last())
    }

    /** Signs in on the Assistant tab, with the test as the browser. */
    private fun signIn(screen: MainActivity = tab()) {
        screen.tap("Sign in")
        var opened: Intent? = null
        until("the browser") { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        val authorize = URL(opened!!.dataString).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        assertEquals(302, authorize.responseCode)
        val back = URL(authorize.getHeaderField("location")).openConnection() as HttpURLConnection
        assertEquals(200, back.responseCode)
        until("the sign-in") { !Assistant.signingIn }
        assertNull(Assistant.signInError)
    }

    @Test fun calletiaSignInChatSignOut() {
        standIn.relay.received.add(RelayStandIn.Text("t1", "5550001111", "Do you have openings Friday?"))
        val screen = tab()
        signIn(screen)
        assertEquals(standIn.url, store.calletiaSession!!.base)

        screen.tap(CALLETIA_SUGGESTIONS[0])
        until("the reply") { !Assistant.busy }
        val inbox = tools().single()
        assertEquals("inbox" to Status.DONE, inbox.call.name to inbox.status)
        assertTrue(inbox.preview!!.contains("openings Friday"))
        assertTrue(replies().single().contains("openings Friday"))

        assertTrue(screen.shown().contains("Checked the inbox"))
        screen.tap("Sign out")
        assertTrue(Assistant.items.isEmpty())
        until("the signed-out screen") { screen.shown().contains("Sign in") }
        assertNull(store.calletiaSession)
    }

    @Test fun expiredTokenRenewsOnceThenGivesUp() {
        signIn()
        val first = store.calletiaSession!!
        standIn.calletia.expire()
        say("Hello")
        assertNotEquals(first.access, store.calletiaSession!!.access)
        assertTrue(replies().single().contains("Hello"))

        // A refresh token the server no longer knows ends the session.
        store.calletiaSession = store.calletiaSession!!.copy(refresh = "spent")
        standIn.calletia.expire()
        say("Hello again")
        assertEquals(Item.Problem("This sign-in has expired."), Assistant.items.last())
        assertNull(store.calletiaSession)
    }

    @Test fun bridgeKeepsToBusinessToolsAndReportsRefusals() {
        val answers = ArrayDeque(listOf(
            JSONObject().put("tools", JSONArray()
                .put(JSONObject().put("name", "profile").put("inputSchema", JSONObject().put("type", "object")))
                .put(JSONObject().put("name", "delete_everything"))),
            JSONObject().put("isError", true)
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", "Refused: no opt-out."))),
        ))
        val bridge = BridgeMcp { HttpResult(200, JSONObject().put("result", answers.removeFirst())) }
        val tools = bridge.tools()
        assertEquals(listOf("profile"), tools.map { it.name })
        assertEquals("profile", tools[0].description)
        val refused = runCatching { bridge.call("send_outreach") }.exceptionOrNull() as BridgeError
        assertEquals("Refused: no opt-out." to 0, refused.message to refused.status)
    }
}
