/*
 * Drives the Campaigns screen as the owner would, from the Assistant tab's button through pasting
 * recipients, sending, relaying and reading results. It also calls the Campaigns helpers
 * parseRecipients, fill and problems directly. Before each test standIn is configured against the
 * app, and afterwards it is closed. The screen tests use the Activity helpers from
 * MainActivityTest.kt (tap, field, shown, control). They wait on background work with until rather
 * than fixed sleeps.
 */
package com.calletia.relay

import android.Manifest
import android.content.Intent
import com.calletia.relay.stubs.PhoneStandIn
import com.calletia.relay.stubs.StandIn
import com.calletia.relay.stubs.digits
import com.calletia.relay.stubs.rewriteDraft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CampaignsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandIn()
    private val phone = PhoneStandIn.install()

    @Before fun setUp() = standIn.configure(app)

    @After fun tearDown() = standIn.close()

    /** Campaigns as the Assistant tab's button opens it. */
    private fun open(): CampaignsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(EXTRA_TAB, "assistant")).setup().get()
        main.tap("Campaigns")
        // Robolectric records the Intent MainActivity started on the tap without launching
        // anything, so it is replayed into a fresh CampaignsActivity that setup() takes through
        // create, start and resume.
        return Robolectric.buildActivity(CampaignsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test fun aPastedListGetsOneTextEachAndTheResultsShowThemUnderTheirTag() {
        val screen = open()
        assertFalse(screen.control("Send").isEnabled)
        // Three lines: the first gives 5552010101 named Ann Lee, the second 5552010102 with no
        // name, and the third has no number, so the screen should count 2 recipients and list the
        // third as rejected.
        screen.field("555-201-0101, Ann Lee").setText("(555) 201-0101, Ann Lee\n555.201.0102\nsee you soon")
        screen.field("Hi {name}, … Say stop and I won't text again.")
            .setText("Hi {name}, we're hiring house cleaners. Say stop and I won't text again.")
        screen.field("Tag, like A").setText("A")
        // The preview is the draft filled for the first recipient, with {name} replaced by the
        // first name Ann only.
        assertTrue(screen.shown().containsAll(listOf("2 recipients", "No phone number: see you soon",
            "Hi Ann, we're hiring house cleaners. Say stop and I won't text again.")))
        screen.tap("Send")

        // Each queued recipient adds one line starting "sends ", so two such lines mean both texts
        // reached standIn.relay.
        until { screen.shown().count { it.startsWith("sends ") } == 2 }
        val out = standIn.relay.outgoing
        assertEquals(listOf("5552010101" to "Hi Ann, we're hiring house cleaners. Say stop and I won't text again.",
            "5552010102" to "Hi there, we're hiring house cleaners. Say stop and I won't text again."), out.map { it.to to it.text })
        assertEquals(listOf("A", "A"), out.map { it.tag })

        // The relay sends them; Ann answers and the other says stop, and only Ann is answered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
        val relay = Robolectric.buildService(RelayService::class.java).create()
        // Waiting for both statuses to read "sent" keeps the replies below from arriving before
        // the first texts went out.
        until("the texts to be sent") { out.all { it.status == "sent" } }
        phone.text("(555) 201-0101", "Yes! Tuesday works")
        phone.text("555-201-0102", "stop")
        // Two replies received and a third outgoing text: only Ann is answered, and the "stop"
        // gets no answer, as the drop(2) check shows.
        until("the replies", 30) { standIn.relay.received.size == 2 && out.size == 3 }
        relay.destroy()

        screen.tap("Show results")
        until { "Tag A" in screen.shown() }
        // Only "sent" counts as texted; the row shows the formatted number, the name only when
        // there is one, then the tag, and each reply is quoted after its status.
        assertTrue(screen.shown().containsAll(listOf("2 texted, 1 replied, 1 opted out, 0 failed",
            "(555) 201-0101 · Ann Lee · tag A", "sent: \"Yes! Tuesday works\"", "(555) 201-0102 · tag A", "sent, opted out: \"stop\"")))
        assertEquals(listOf("5552010101"), out.drop(2).map { digits(it.to) })
        // The draft is stored as typed, {name} included, not as filled for any recipient.
        assertEquals("Hi {name}, we're hiring house cleaners. Say stop and I won't text again.", Store(app).campaignDraft)
    }

    @Test fun improveRewritesTheDraftAndWordsARefusal() {
        Store(app).server = BRIDGE_SERVER
        val screen = open()
        val draft = screen.field("Hi {name}, … Say stop and I won't text again.")
        draft.setText("we clean homes in Austin")
        screen.tap("Improve with AI")
        until { draft.text.toString() != "we clean homes in Austin" }
        // Any message containing "Draft:" is answered with rewriteDraft of the whole message, so
        // this equality expects the app to send "Draft:", a newline and the draft text.
        assertEquals(rewriteDraft("Draft:\nwe clean homes in Austin"), draft.text.toString())

        Store(app).anthropicKey = "not-the-key"
        screen.tap("Improve with AI")
        until { "The Anthropic API key was refused. Check it on the Assistant screen." in screen.shown() }
    }

    @Test fun recipientsTakeTheNumberFirstAndTheRestAsTheName() {
        // Line one loses the +1 and the " - " before the name; the blank line is ignored rather
        // than rejected; the repeat of 5552010101 is dropped, keeping the first name; "call me
        // 2010", with only four digits, is rejected.
        val got = Campaigns.parseRecipients("+1 (555) 201-0101 - Ann Lee\n\n5552010101 Ann again\n555-201-0102\ncall me 2010")
        assertEquals(listOf(Recipient("5552010101", "Ann Lee"), Recipient("5552010102", "")), got.rows)
        assertEquals(listOf("call me 2010"), got.rejected)
    }

    @Test fun fillUsesTheFirstNameOrThereAndTakesDollarsLiterally() {
        // A blank name gives "there"; the placeholder matches regardless of case and inner spaces,
        // only the name's first word is used, and "$" in the name is copied literally.
        assertEquals("Hi there!", Campaigns.fill("Hi {name}!", "  "))
        assertEquals("Hi \$am, bye \$am", Campaigns.fill("Hi { NAME }, bye {name}", "\$am Lee"))
    }

    @Test fun problemsStopASendWithoutOptOutTooLongOrWithNobody() {
        val ann = listOf(Recipient("5552010101", "Annabelle"))
        // "Say stop" counts as opt-out wording, and with one recipient and a short text no problem
        // is left.
        assertEquals(emptyList<String>(), Campaigns.problems("Hi {name}. Say stop to opt out.", ann))
        assertTrue(Campaigns.problems("Hi {name}", ann).single().startsWith("Add opt-out wording"))
        // The longest filled text counts: "{name}" (6) becomes "Annabelle" (9).
        assertEquals(listOf("Keep it under 480 characters (longest is 483)."),
            Campaigns.problems("{name} stop " + "x".repeat(468), ann))
        // The capital "Stop" passes the opt-out check too, so the only problem is the empty
        // recipient list.
        assertEquals(listOf("Add at least one phone number."), Campaigns.problems("Stop", emptyList()))
    }
}
