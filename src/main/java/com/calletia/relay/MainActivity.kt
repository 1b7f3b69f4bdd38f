package com.calletia.relay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Intent extra naming the tab to open. */
const val EXTRA_TAB = "tab"

private val TABS = listOf("today" to "Today", "calls" to "Missed calls", "assistant" to "Assistant", "settings" to "Settings")

/** Seconds a call may ring before the AI answers, as offered in Settings. */
private val ANSWER_AFTER = listOf(0, 5, 10, 20, 30)

private val SMS = listOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)

/** Saves a field's text on every edit. */
fun EditText.saves(save: (String) -> Unit): EditText = apply {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = save(s.toString())
    })
}

/** The app's screen: the relay today, the phone's missed calls, the assistant and the settings, one tab at a time. */
class MainActivity : Activity() {
    private lateinit var ui: Ui
    private lateinit var store: Store
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private lateinit var bar: LinearLayout
    /** Kept across redraws, so a reply streaming in doesn't wipe what the owner is typing. */
    private lateinit var message: EditText
    private var tab = "today"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        store = Store(this)
        RelayLog.init(this)
        message = ui.field("Message the assistant", lines = 2)
        content = ui.column(gap = 12).apply { setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24)) }
        scroll = ScrollView(this).apply { addView(content) }
        bar = ui.row().apply { setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8)) }
        setContentView(ui.column().apply {
            setBackgroundColor(ui.p.bg)
            addView(bar)
            addView(scroll, ui.lp(h = 0, weight = 1f))
        })
        open(tabOf(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(tabOf(intent))
    }

    override fun onResume() {
        super.onResume()
        // The owner left it on: bring it back after a reboot, an update or a kill.
        if (store.enabled && !RelayService.running) RelayService.start(this)
        RelayLog.onLine = { runOnUiThread { if (tab == "today") draw() } }
        Assistant.onChange = { if (tab == "assistant") draw() }
        draw()
    }

    override fun onPause() {
        RelayLog.onLine = null
        Assistant.onChange = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        draw()

    /** The sign-in's way back opens the Assistant; otherwise the tab the intent names, or the one showing. */
    private fun tabOf(intent: Intent?): String {
        val data = intent?.data
        if (data?.scheme == "calletia" && data.host == "signed-in") return "assistant"
        return intent?.getStringExtra(EXTRA_TAB)?.takeIf { name -> TABS.any { it.first == name } } ?: tab
    }

    private fun open(name: String) {
        tab = name
        bar.removeAllViews()
        bar.addView(ui.segmented(TABS.map { it.second }, TABS.indexOfFirst { it.first == name }) { open(TABS[it].first) }.apply {
            for (i in 0 until childCount) (getChildAt(i) as android.widget.TextView).apply {
                gravity = Gravity.CENTER
                layoutParams = ui.lp(0, weight = 1f)
            }
        }, ui.lp())
        if (name == "assistant") Assistant.warm(this)
        draw()
        scroll.scrollTo(0, 0)
    }

    private fun draw() {
        content.removeAllViews()
        when (tab) {
            "today" -> today()
            "calls" -> calls()
            "assistant" -> assistant()
            else -> settings()
        }
    }

    private fun has(perms: List<String>) = perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun ask(perms: List<String>) = requestPermissions(perms.toTypedArray(), 1)

    private fun allow(perms: List<String>) = ui.button("Allow", Ui.Kind.PRIMARY) { ask(perms) }

    /** What the relay needs granted with the settings as they are: contacts only while it skips them. */
    private fun needed(): List<String> = SMS +
        (if (store.includeContacts) emptyList() else listOf(Manifest.permission.READ_CONTACTS)) +
        (if (store.missedCalls) listOf(Manifest.permission.READ_CALL_LOG) else emptyList())

    private fun add(v: View) = content.addView(v)

    // ---- Today ----------------------------------------------------------------

    private fun today() {
        val keySet = store.key.isNotEmpty()
        val granted = has(needed())
        val on = RelayService.running
        add(ui.title("Today"))
        if (!(keySet && granted && on)) {
            val done = listOf(keySet, granted, on)
            val current = done.indexOf(false)
            fun state(i: Int) = when {
                done[i] -> Ui.StepState.DONE
                i == current -> Ui.StepState.CURRENT
                else -> Ui.StepState.LATER
            }
            // A done step needs no body.
            add(ui.step(1, state(0), "Add your relay key",
                if (keySet) null else ui.button("Open Settings") { open("settings") }))
            add(ui.step(2, state(1), "Let the relay read and send texts", if (granted) null else allow(needed())))
            add(ui.step(3, state(2), "Turn the relay on", ui.muted("Tap Turn on below.")))
        }

        add(ui.card().apply {
            addView(ui.row(gap = 10).apply {
                addView(ui.statusDot(if (on) ui.p.ok else ui.p.text3))
                addView(ui.text(when {
                    on -> "The relay is on"
                    store.enabled -> "The relay is starting…"
                    else -> "The relay is off"
                }, 17f, bold = true))
            })
            addView(ui.muted(if (on) "On since " + SimpleDateFormat("EEE MMM d, h:mm a", Locale.US).format(Date(RelayService.since))
                else "Texts stay on the phone until you turn it on."))
            addView(ui.button(if (store.enabled) "Turn off" else "Turn on",
                if (store.enabled) Ui.Kind.NORMAL else Ui.Kind.PRIMARY,
                if (store.enabled) "stop" else "play", big = true) {
                store.enabled = !store.enabled
                if (store.enabled) RelayService.start(this@MainActivity) else RelayService.stop(this@MainActivity)
                draw()
            })
        })
        if (store.dryRun) add(ui.notice(Tone.WARN, "Dry run: the relay reads and logs, but sends no texts. Turn it off in Settings."))

        // Two tiles a row.
        tiles().chunked(2).forEach { pair ->
            add(ui.row(gap = 10).apply {
                pair.forEach { t ->
                    val (box, value) = ui.stat(t.icon, t.label, if (t.label == "Failed" && t.n > 0) Tone.BAD else null, t.url != null)
                    value.text = t.n.toString()
                    if (t.url != null) box.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(t.url))) }
                    addView(box, ui.lp(0, weight = 1f))
                }
                if (pair.size == 1) addView(View(context), ui.lp(0, weight = 1f))
            })
        }

        val lines = RelayLog.recent().takeLast(40).reversed()
        add(ui.card("Recent activity").apply {
            addView(ui.muted(if (lines.isEmpty()) "Nothing yet." else lines.joinToString("\n"), 12f))
        })
    }

    /** The figures counted since the relay last started; the ones about conversations open them on the server. */
    private fun tiles(): List<Tile> {
        val c = RelayLog.counts
        val site = store.server
        return listOf(
            Tile("in", "Texts forwarded", c.forwarded, site),
            Tile("out", "Replies sent", c.sent, site),
            Tile("alert", "Failed", c.failed, null),
            Tile("call", "Missed calls texted", c.missedCalls, site),
            Tile("skip", "Skipped", c.skipped, null),
            Tile("assistant", "Calls the AI answered", c.aiAnswered, null),
            Tile("play", "Calls the AI placed", c.aiCalled, null),
        )
    }

    // ---- Missed calls -----------------------------------------------------------

    private fun calls() {
        add(ui.title("Missed calls"))
        val log = listOf(Manifest.permission.READ_CALL_LOG)
        if (!has(log)) {
            add(ui.perm(false, "call", "Call log", "Needed to list and report missed calls.", allow(log)))
            return
        }
        // Skipped the way the relay skips them, so this list is what it reports.
        val contacts = if (store.includeContacts || !has(listOf(Manifest.permission.READ_CONTACTS))) emptySet()
        else AndroidPhone.loadContacts(this)
        val read = AndroidPhone(this, Skip(contacts, Filters.parseList(store.ignore), Filters.parseList(store.allow))).readCalls(0)
        if (read.skipped.isNotEmpty()) {
            add(ui.muted("Not listed: " + read.skipped.entries.joinToString(", ") { "${it.value} ${it.key}" }))
        }
        if (read.items.isEmpty()) { add(ui.lede("No missed calls.")); return }
        add(ui.card().apply {
            val time = SimpleDateFormat("EEE MMM d, h:mm a", Locale.US)
            read.items.sortedByDescending { it.at }.forEach { call ->
                addView(ui.row(gap = 12).apply {
                    addView(ui.icon("call"))
                    addView(ui.text(phone(Filters.normalizeContact(call.from)), 15f, bold = true), ui.lp(0, weight = 1f))
                    addView(ui.muted(time.format(Date(call.at))))
                })
            }
        })
    }

    // ---- Assistant --------------------------------------------------------------

    private fun assistant() {
        add(ui.row(gap = 8).apply {
            addView(ui.title("Assistant"), ui.lp(0, weight = 1f))
            addView(ui.button("Campaigns", iconName = "campaign") {
                startActivity(Intent(this@MainActivity, CampaignsActivity::class.java))
            })
        })
        if (store.calletia) {
            val signedIn = store.calletiaAuth().signedIn
            when {
                Assistant.signingIn -> add(ui.notice(Tone.INFO, "Signing in… finish in the browser."))
                signedIn -> add(ui.row(gap = 8).apply {
                    addView(ui.muted("Signed in to Calletia."), ui.lp(0, weight = 1f))
                    addView(ui.button("Sign out", Ui.Kind.GHOST) { Assistant.signOut(this@MainActivity) })
                })
                else -> add(ui.card().apply {
                    addView(ui.lede("Sign in to chat with your Calletia assistant."))
                    addView(ui.button("Sign in", Ui.Kind.PRIMARY) { Assistant.signIn(this@MainActivity) })
                })
            }
            Assistant.signInError?.let { add(ui.notice(Tone.BAD, it)) }
            if (!signedIn) return
        } else {
            add(ui.card("Anthropic API key").apply {
                addView(ui.field("sk-ant-…", store.anthropicKey, password = true).saves { store.anthropicKey = it })
            })
        }

        Assistant.items.forEach { add(item(it)) }
        if (Assistant.items.isEmpty()) {
            add(ui.muted("Try one of these:"))
            (if (store.calletia) CALLETIA_SUGGESTIONS else SUGGESTIONS).forEach { s ->
                add(ui.button(s) { Assistant.send(this, s) }.apply { (getChildAt(0) as android.widget.TextView).textSize = 14f })
            }
        }
        (message.parent as? ViewGroup)?.removeView(message)
        add(message)
        add(ui.row(gap = 8).apply {
            if (Assistant.busy) addView(ui.button("Stop", Ui.Kind.DANGER, "stop") { Assistant.cancel() }, ui.lp(0, weight = 1f))
            else addView(ui.button("Send", Ui.Kind.PRIMARY, "send") {
                Assistant.send(this@MainActivity, message.text.toString())
                if (Assistant.busy) message.setText("")
            }, ui.lp(0, weight = 1f))
            addView(ui.button("New chat", Ui.Kind.GHOST) { Assistant.reset() })
        })
        // The newest turn is at the bottom.
        if (Assistant.items.isNotEmpty()) scroll.post { scroll.scrollTo(0, content.height) }
    }

    private fun item(item: Assistant.Item): View = when (item) {
        is Assistant.Item.User -> ui.row().apply {
            gravity = Gravity.END
            addView(ui.text(item.text, 15f).apply {
                background = ui.rounded(ui.p.accentSoft, 12)
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
            })
        }
        is Assistant.Item.Reply -> ui.text(item.text, 15f)
        is Assistant.Item.Problem -> ui.notice(Tone.BAD, item.text)
        is Assistant.Item.Tool -> ui.card(pad = 12).apply {
            val e = item.event
            addView(ui.row(gap = 8).apply {
                addView(ui.icon(when (e.status) {
                    AgentEvent.Status.DONE -> "check"
                    AgentEvent.Status.ERROR, AgentEvent.Status.DECLINED -> "x"
                    else -> "dot"
                }))
                addView(ui.text(TOOL_LABEL[e.call.name] ?: e.call.name, 15f, bold = true), ui.lp(0, weight = 1f))
                addView(ui.muted(when (e.status) {
                    AgentEvent.Status.RUNNING -> "working…"
                    AgentEvent.Status.DONE -> "done"
                    AgentEvent.Status.ERROR -> "failed"
                    AgentEvent.Status.APPROVAL -> "needs your OK"
                    AgentEvent.Status.DECLINED -> "declined"
                }))
            })
            e.preview?.let { addView(ui.muted(it, 14f)) }
            // The owner sees exactly what would be sent or changed before approving it.
            if (e.status == AgentEvent.Status.APPROVAL) addView(ui.text(e.call.input.keys().asSequence()
                .joinToString("\n") { "$it: ${e.call.input.opt(it)}" }, 14f))
            if (e.status == AgentEvent.Status.APPROVAL) addView(ui.row(gap = 8).apply {
                addView(ui.button("Approve", Ui.Kind.PRIMARY) { Assistant.answer(e.call.id, true) }, ui.lp(0, weight = 1f))
                addView(ui.button("Decline") { Assistant.answer(e.call.id, false) }, ui.lp(0, weight = 1f))
            })
        }
    }

    // ---- Settings ---------------------------------------------------------------

    private fun settings() {
        add(ui.title("Settings"))
        add(ui.card("Relay server").apply {
            addView(ui.field("Server", store.server).saves { store.server = it })
            addView(ui.field("Relay key", store.key, password = true).saves { store.key = it })
        })
        add(ui.card("What the relay does").apply {
            addView(ui.toggle("Report missed calls", "The server texts back the callers you missed.", store.missedCalls) {
                store.missedCalls = it
            })
            addView(ui.toggle("The AI answers calls", "When a call rings long enough, your AI picks up.", store.answerCalls) {
                store.answerCalls = it
            })
            addView(ui.row(gap = 10).apply {
                addView(ui.muted("Answer after", 14f), ui.lp(0, weight = 1f))
                addView(ui.segmented(ANSWER_AFTER.map { "${it}s" }, ANSWER_AFTER.indexOf(store.answerAfterSeconds)) {
                    store.answerAfterSeconds = ANSWER_AFTER[it]
                })
            })
            addView(ui.toggle("The AI calls back missed calls", null, store.callBackMissed) { store.callBackMissed = it })
            addView(ui.toggle("Forward saved contacts too", "Otherwise texts from your contacts stay private.",
                store.includeContacts) { store.includeContacts = it })
            addView(ui.toggle("Dry run", "Read and log everything, send nothing.", store.dryRun) { store.dryRun = it })
        })
        list("Allow list", "Saved contacts on this list are forwarded anyway.", "Numbers to forward anyway, one a line",
            store.allow) { store.allow = it }
        list("Ignore list", "Texts and calls from these are never passed on.", "Numbers to ignore, one a line",
            store.ignore) { store.ignore = it }
        add(ui.card("Permissions").apply {
            fun perm(icon: String, title: String, detail: String, perms: List<String>) =
                addView(ui.perm(has(perms), icon, title, detail, allow(perms)))
            perm("in", "Texts", "Read new texts and send the replies.", SMS)
            perm("lock", "Contacts", "Keep texts from saved contacts private.", listOf(Manifest.permission.READ_CONTACTS))
            perm("call", "Call log", "See missed calls.", listOf(Manifest.permission.READ_CALL_LOG))
            perm("assistant", "Calls", "Let the AI answer and place calls.", CallAnswerer.runtime)
            perm("alert", "Notifications", "Show that the relay is on.", listOf(Manifest.permission.POST_NOTIFICATIONS))
        })
    }

    /** A list of numbers or emails, one a line, with how many it holds. */
    private fun list(title: String, about: String, hint: String, value: String, save: (String) -> Unit) {
        val count = ui.muted("")
        fun counted(text: String) { count.text = "${Filters.parseList(text).size} on the list" }
        counted(value)
        add(ui.card(title).apply {
            addView(ui.muted(about))
            addView(ui.field(hint, value, lines = 3).saves { save(it); counted(it) })
            addView(count)
        })
    }
}
