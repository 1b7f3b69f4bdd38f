/*
 * Holds the view helpers the screen tests in this document share: they find views by the text or
 * hint a person sees and tap them as a finger would. until polls a condition while background
 * threads work. The tests cover MainActivity's tabs: turning the relay on, the call-log permission
 * flow, settings saved as they are typed, and choosing a tab by Intent. Each test configures
 * standIn first and installs PhoneStandIn after it; standIn is closed after every test.
 */
package com.calletia.relay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.calletia.relay.stubs.PhoneStandIn
import com.calletia.relay.stubs.StandIn
import com.calletia.relay.stubs.digits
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
import org.robolectric.android.controller.ActivityController

/** Finds views as the owner sees them: by their text. */
fun Activity.views(v: View = window.decorView): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * EditText and Button extend TextView, so this includes typed field contents and button labels, in
 * depth-first order from the decor view.
 */
fun Activity.shown(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Whole-text match; the first in tree order wins, and no match throws NoSuchElementException.
 */
fun Activity.label(text: String): TextView = views().filterIsInstance<TextView>().first { it.text.toString() == text }

/** The control a label belongs to. */
fun Activity.control(text: String): View {
    var v: View = label(text)
    // Climbs from the label to its nearest clickable ancestor, so text inside a row or tile finds
    // the row; a clickable label returns itself.
    while (!v.isClickable) v = v.parent as View
    return v
}

/** Taps a control as a finger on its label would. */
fun Activity.tap(text: String) {
    control(text).performClick()
    // Running the main looper's queued tasks lets the screen update from the click before the
    // caller checks it.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Matches the placeholder hint exactly, so a field is found whatever it currently contains.
 */
fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint == hint }

/** Waits for background threads, idling the main looper meanwhile; a time-out shows the relay's recent log. */
fun until(what: String = "the screen", seconds: Int = 20, ok: () -> Boolean) {
    // For the default 20 seconds the deadline is now plus 20000 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // Robolectric runs main-looper tasks only when idled, so results posted from background
        // threads reach the views only through this call.
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return
        // The condition was already checked this round, so a success at the last moment still
        // passes; a time-out throws IllegalStateException carrying the last 8 log lines.
        check(System.currentTimeMillis() < end) { "waited $seconds s for $what; log:\n" + RelayLog.recent().takeLast(8).joinToString("\n") }
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandIn()
    private lateinit var phone: PhoneStandIn

    @Before fun setUp() {
        standIn.configure(app)
        phone = PhoneStandIn.install()
    }

    @After fun tearDown() = standIn.close()

    private fun open(tab: String): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(EXTRA_TAB, tab)).setup()

    @Test fun turningTheRelayOnPassesTextsOnAndCountsThemOnToday() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)
        // lastSmsId = 0 makes the relay read the inbox from its start, so the text below is
        // forwarded.
        Store(app).state = State(lastSmsId = 0)
        phone.text("+1 (555) 201-0101", "Can I book a cleaning on Friday?")
        val screen = open("today").get()
        screen.tap("Turn on")

        assertTrue(Store(app).enabled)
        // Robolectric records started services without creating them, so the test takes this
        // Intent and builds the service itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(RelayService::class.java.name, started.component?.className)
        // Android creates the service the screen asked for.
        val service = Robolectric.buildService(RelayService::class.java, started).create()
        try {
            // A tile's number is the second child of its label's grandparent.
            fun tile(label: String) = ((screen.label(label).parent.parent as ViewGroup).getChildAt(1) as TextView).text
            until { tile("Replies sent") == "1" }
            assertEquals("1", tile("Texts forwarded"))
            assertTrue(screen.shown().contains("The relay is on"))
            assertTrue(screen.shown().any { "forwarded a text from +1 (555) 201-0101" in it })
            // The reply goes back to the number that texted, compared here by its digits.
            assertEquals("5552010101", digits(PhoneStandIn.sent.single().to))
        } finally {
            service.destroy()
        }
    }

    @Test fun missedCallsAskForTheCallLogThenListTheCalls() {
        phone.call("+15552010202")
        val screen = open("calls").get()
        screen.tap("Allow")
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // Robolectric does not deliver the permission result, so the test grants it and calls the
        // callback by hand; 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_CALL_LOG), intArrayOf(0))
        // The call log's +15552010202 is listed without the country code, formatted.
        assertTrue(screen.shown().contains("(555) 201-0202"))
    }

    @Test fun settingsSaveTheServerASwitchAndTheIgnoreList() {
        val screen = open("settings").get()
        // No save button is tapped: each edit is in the store right after setText, and the
        // trailing space is trimmed.
        screen.field("Server").setText("https://relay.example.com ")
        screen.tap("Dry run")
        screen.field("Numbers to ignore, one a line").setText("555-201-0303\nspam@example.com")

        val store = Store(app)
        assertEquals("https://relay.example.com", store.server)
        assertTrue(store.dryRun)
        // The phone number is kept as its ten digits and the address as typed; both count toward
        // "2 on the list".
        assertEquals(setOf("5552010303", "spam@example.com"), Filters.parseList(store.ignore))
        assertTrue(screen.shown().contains("2 on the list"))
    }

    @Test fun theIntentPicksTheTabAndTheSignInLinkOpensTheAssistant() {
        val controller = open("settings")
        assertTrue(controller.get().shown().contains("Relay server"))
        // A new Intent carrying the sign-in link switches the already open activity to the
        // Assistant tab, recognised by its sign-in prompt.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("calletia://signed-in")))
        assertTrue(controller.get().shown().contains("Sign in to chat with your Calletia assistant."))
    }
}
