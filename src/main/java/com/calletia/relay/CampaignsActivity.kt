/*
 * Builds one scrolling screen that sends a single message to a pasted list of recipients, can have
 * an AI rewrite that message, and shows results per tag. Each edit to the recipients or the
 * message runs check. check parses the list again and refreshes the count, the rejected lines, the
 * preview and the warnings. Send, report and improve each read their inputs on the main thread and
 * do their network or AI work on a named background thread. They post their changes back to the
 * screen with runOnUiThread. The sending flag is the state that send and check share.
 */
package com.calletia.relay

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats exactly ten digits as (555) 201-0101 from 5552010101; any other length, including eleven
 * digits with a leading 1, is returned as given.
 */
fun phone(digits: String): String =
    if (digits.length == 10)
        "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.takeLast(4)}"
    else
        digits

/** Formats a UTC ISO timestamp like "Tue Jun 30, 9:00 AM"; returns the input unchanged if it can't be parsed. */
fun dateTime(iso: String): String = runCatching {
    // Only the first 19 characters are parsed, so a trailing fraction or zone suffix is ignored,
    // and the time is always read as UTC.
    val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // No zone is set here, so the output is in the device's default time zone.
    val output = SimpleDateFormat("EEE MMM d, h:mm a", Locale.US)
    // parse may return null; checkNotNull turns that into an exception, and runCatching then
    // returns the raw input instead.
    output.format(checkNotNull(input.parse(iso.take(19))))
}.getOrDefault(iso)

/** Campaigns: one text, with {name} filled in, to a pasted list of people, through the Business Bridge. */
class CampaignsActivity : Activity() {
    private lateinit var ui: Ui
    private lateinit var store: Store
    private lateinit var recipients: EditText
    private lateinit var message: EditText
    private lateinit var tagField: EditText
    private lateinit var business: EditText
    private lateinit var goal: EditText
    private lateinit var count: TextView
    private lateinit var rejected: LinearLayout
    private lateinit var preview: TextView
    private lateinit var problems: LinearLayout
    private lateinit var send: LinearLayout
    private lateinit var improve: LinearLayout
    private lateinit var improveNote: TextView
    private lateinit var queued: LinearLayout
    private lateinit var results: LinearLayout
    // True while a send thread is running; check reads it to keep Send disabled until the last row
    // is done.
    private var sending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        store = Store(this)
        val page = ui.column(gap = 12).apply { setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24)) }
        setContentView(android.widget.ScrollView(this).apply { setBackgroundColor(ui.p.bg); addView(page) })

        // Edits re-run check; only the draft, business name, key and URL are written to the store,
        // not the recipients, tag or goal.
        recipients = ui.field("555-201-0101, Ann Lee", lines = 5).saves { check() }
        // The draft is restored from the store, and each edit is saved before check runs.
        message = ui.field("Hi {name}, … Say stop and I won't text again.", store.campaignDraft, lines = 4)
            .saves { store.campaignDraft = it; check() }
        tagField = ui.field("Tag, like A")
        business = ui.field("Business name", store.businessName).saves { store.businessName = it }
        goal = ui.field("Goal, like hire house cleaners")
        count = ui.muted("")
        rejected = ui.column(gap = 4)
        preview = ui.text("", 15f)
        problems = ui.column(gap = 8)
        // Only check sets whether this button is enabled.
        send = ui.button("Send", Ui.Kind.PRIMARY, "send", big = true) { send() }
        improveNote = ui.muted("")
        improve = ui.button("Improve with AI", iconName = "assistant") { improve() }
        queued = ui.column(gap = 4)
        results = ui.column(gap = 8)

        page.addView(ui.title("Campaigns"))
        page.addView(ui.lede("Text a list of people first, from your number, one message with {name} filled in."))
        page.addView(ui.card("Business Bridge").apply {
            addView(ui.field("Business key", store.businessKey, password = true).saves { store.businessKey = it })
            addView(ui.field("MCP URL", store.mcpUrl).saves { store.mcpUrl = it })
        })
        page.addView(ui.card("Recipients").apply {
            addView(ui.muted("One a line: a phone number, then a name."))
            addView(recipients); addView(count); addView(rejected)
        })
        page.addView(ui.card("Message").apply {
            addView(message); addView(tagField); addView(business); addView(goal); addView(improve); addView(improveNote)
        })
        page.addView(ui.card("Preview").apply { addView(preview) })
        page.addView(problems)
        page.addView(send)
        page.addView(queued)
        page.addView(ui.card("Results").apply {
            addView(ui.button("Show results", iconName = "campaign") { report() })
            addView(results)
        })
        // Runs once so the count, preview and Send state match the restored draft before any edit.
        check()
    }

    /** Recounts the list and redoes the preview and the problems; Send waits until there are none. */
    private fun check() {
        val list = Campaigns.parseRecipients(recipients.text.toString())
        val text = message.text.toString()
        // With 1 row this reads "1 recipient"; with 0 or 3 rows it reads "0 recipients" or "3
        // recipients".
        count.text = "${list.rows.size} recipient${if (list.rows.size == 1) "" else "s"}"
        rejected.removeAllViews()
        // Shown as pasted, so the owner can find and fix them.
        list.rejected.forEach { rejected.addView(ui.muted("No phone number: $it")) }
        // The preview uses the first valid row's name, or an empty name when no row is valid.
        preview.text = Campaigns.fill(text, list.rows.firstOrNull()?.name ?: "")
        val found = Campaigns.problems(text, list.rows)
        problems.removeAllViews()
        found.forEach { problems.addView(ui.notice(Tone.WARN, it)) }
        // send() sets sending and then calls check, and that call is what disables Send during a
        // run.
        ui.enable(send, found.isEmpty() && !sending)
    }

    // Builds a new bridge from the stored URL and key on each call, so edits to those fields apply
    // to the next send or report.
    private fun bridge() = BridgeMcp(store.mcpUrl, store.businessKey)

    private fun send() {
        // Inputs are read before the worker starts, so edits made during a run do not change what
        // is sent.
        val rows = Campaigns.parseRecipients(recipients.text.toString()).rows
        val text = message.text.toString()
        val tag = tagField.text.toString().trim()
        val bridge = bridge()
        // Setting the flag and then calling check disables Send, so a second tap cannot start a
        // parallel run.
        sending = true
        check()
        // Clears the lines from the previous run; each row adds one line when it finishes.
        queued.removeAllViews()
        // Rows are queued one at a time, in order; a failure on one row is shown on that row's
        // line and the loop moves on to the next row.
        Thread({
            for (row in rows) {
                // On success the line shows the time returned by queue, formatted by dateTime.
                val line = try {
                    "sends " + dateTime(bridge.queue(row.to, Campaigns.fill(text, row.name), row.name, tag))
                } catch (e: Exception) {
                    // An exception with no message shows as "failed".
                    e.message ?: "failed"
                }
                runOnUiThread { queued.addView(ui.fact(phone(row.to), line)) }
            }
            // Runs after every row has been tried; check then enables Send again if there are
            // still no warnings.
            runOnUiThread { sending = false; check() }
        }, "campaign-send").start()
    }

    private fun report() {
        val bridge = bridge()
        Thread({
            // runCatching keeps any exception so the UI thread can show it as a notice instead of
            // the thread dying.
            val got = runCatching { bridge.report() }
            runOnUiThread {
                results.removeAllViews()
                got.onFailure { results.addView(ui.notice(Tone.BAD, it.message ?: "Couldn't read the results.")) }
                got.onSuccess { report ->
                    if (report.texts.isEmpty()) results.addView(ui.muted("Nothing sent yet."))
                    report.totals.forEach {
                        results.addView(ui.fact("Tag ${it.tag}",
                            "${it.texted} texted, ${it.replied} replied, ${it.optedOut} opted out, ${it.failed} failed"))
                    }
                    report.texts.forEach {
                        results.addView(ui.column(gap = 2).apply {
                            // listOfNotNull drops a missing name or tag, so the heading has one to
                            // three parts joined by " · ".
                            addView(ui.text(listOfNotNull(phone(it.to), it.name, it.tag?.let { t -> "tag $t" })
                                .joinToString(" · "), 15f, bold = true))
                            // ", opted out" and the quoted reply are appended only when present.
                            addView(ui.muted(it.status + (if (it.optedOut) ", opted out" else "") +
                                (it.reply?.let { r -> ": \"$r\"" } ?: "")))
                        })
                    }
                }
            }
        }, "campaign-report").start()
    }

    /** Rewrites the draft with the AI of the mode the app is in. */
    private fun improve() {
        // The draft, business and goal are read here so the worker rewrites a fixed snapshot.
        val draft = message.text.toString()
        val business = business.text.toString()
        val goal = goal.text.toString()
        // The mode decides which one of agent or client is built; the other stays null.
        val calletia = store.calletia
        // Built here, on the main thread, where the Assistant keeps its agent.
        val agent = if (calletia) Assistant.calletiaAgent(this) else null
        // An empty stored base URL is passed as null.
        val client = if (calletia) null else claudeClient(store.anthropicKey, store.anthropicBaseUrl.ifEmpty { null })
        // Disabled during the run and enabled again on the UI thread whether the rewrite succeeds
        // or fails.
        ui.enable(improve, false)
        improveNote.text = "Rewriting…"
        Thread({
            val got = runCatching {
                if (client != null) improveMessage(client, draft, business, goal)
                else checkNotNull(agent) { "Sign in on the Assistant tab first." }.improve(draft, business, goal)
            }
            runOnUiThread {
                ui.enable(improve, true)
                // On success the rewritten text replaces the draft and the note is cleared.
                got.onSuccess { message.setText(it); improveNote.text = "" }
                // Errors are worded by the helper that matches the mode the rewrite ran in.
                got.onFailure { improveNote.text = if (calletia) describeCalletia(it) else describe(it) }
            }
        }, "campaign-improve").start()
    }
}
