package com.calletia.relay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.PreciseCallState
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject

// Lets the AI answer incoming calls that ring long enough, place calls ordered by the
// relay server, and ask the server to call back missed calls. Each call's end is
// reported to the server.
class CallAnswerer(
    private val ctx: Context,
    private val store: Store,
    private val log: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val tm = ctx.getSystemService(TelephonyManager::class.java)
    private val telecom = ctx.getSystemService(TelecomManager::class.java)

    private var call: String? = null        // relay call id of the conversation on this phone
    private var stream: String? = null
    private var outgoing = false
    private var connectedAt = 0L
    private var incomingFrom: String? = null
    private var pickedUp = false
    private var ringing: Runnable? = null
    private var saidReady: Boolean? = null  // last "on" value the server accepted
    private var readyAt = 0L
    private var outcome: String? = null     // why an outgoing call never connected, for the report
    private var preciseOk = false           // whether the precise call state listener was accepted

    @Volatile private var contacts: Set<String> = emptySet()
    @Volatile private var contactsAt = 0L

    private var voice: CallVoice? = null

    // Plain call state drives incoming calls; the precise state tells when a placed call
    // is answered.
    @Suppress("DEPRECATION")
    private val listener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, number: String?) =
            onState(state, number.orEmpty())

        override fun onPreciseCallStateChanged(state: PreciseCallState) {
            // Posted to the main handler so that onPrecise reads and changes the call fields on
            // the same thread as dial, offer and finish.
            main.post { onPrecise(state.foregroundCallState) }
        }
    }

    // A platform that rejects the precise listener falls back to plain call state, and
    // calls out stay off.
    fun start() {
        @Suppress("DEPRECATION")
        val ok = runCatching {
            // If the platform refuses the precise listener, this throws, and the catch below
            // listens again for plain call state only.
            tm.listen(listener, LISTEN_PRECISE_CALL_STATE or PhoneStateListener.LISTEN_CALL_STATE)
        }
        ok.exceptionOrNull()?.let {
            log("calls: can't tell when a placed call is answered (${it.message}): calls out are off")
            @Suppress("DEPRECATION")
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        }
        preciseOk = ok.isSuccess
        if (preciseOk && !canPlace()) log("calls: no permission to place calls: calls out are off")
        reloadContacts()
        log("calls: the AI answers after ${store.answerAfterSeconds}s of ringing" +
                (if (store.callBackMissed) ", and calls back calls nobody answered" else ""))
    }

    fun stop() {
        @Suppress("DEPRECATION")
        tm.listen(listener, PhoneStateListener.LISTEN_NONE)
        ringing?.let { main.removeCallbacks(it) }
        finish()
        // Tell the server this phone no longer places calls; a start after this tells it again.
        saidReady = null
        Thread { runCatching { post("/relay/v1/call/ready", JSONObject().put("on", false)) } }.start()
    }

    // Whether the server was last told that this phone can place calls.
    val placesCalls: Boolean
        get() = saidReady == true

    /**
     * A placed call is only known to be answered from the precise state, so without that listener
     * this phone never places calls.
     */
    private fun canPlace(): Boolean = preciseOk &&
            ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    fun sayReady() {
        val on = canPlace()
        // Even when the value is unchanged, the server is told again after five minutes, so a tell
        // at minute 0 is repeated on the first sayReady after minute 5.
        if (on == saidReady && System.currentTimeMillis() - readyAt < 5 * 60_000) return
        // Only cache a value the server actually received, so a failed tell is retried.
        runCatching { post("/relay/v1/call/ready", JSONObject().put("on", on)) }
            .getOrNull()?.let { if (it.status == 200) { readyAt = System.currentTimeMillis(); saidReady = on } }
    }

    // Re-reads the saved contacts in the background, at most every ten minutes.
    private fun reloadContacts() {
        if (System.currentTimeMillis() - contactsAt < 10 * 60_000) return
        // The stamp is set before the thread starts, so overlapping calls start one load. A denied
        // permission or a failed load also waits ten minutes, and the contacts set stays as it
        // was.
        contactsAt = System.currentTimeMillis()
        Thread {
            runCatching {
                if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED
                ) contacts = AndroidPhone.loadContacts(ctx)
            }
        }.start()
    }

    private fun skip(): Skip {
        reloadContacts() // freshen in the background for the next call; never block this one
        return Skip(
            // With include_contacts on, saved contacts are not skipped.
            if (store.includeContacts) emptySet() else contacts,
            Filters.parseList(store.ignore),
            Filters.parseList(store.allow),
        )
    }

    // Dials each ordered call on the main thread.
    fun place(jobs: JSONArray) {
        for (i in 0 until jobs.length()) {
            val j = jobs.optJSONObject(i) ?: continue
            // Each job is posted on its own. The first dial takes the slot, so the rest of a batch
            // are refused and reported as busy.
            main.post { dial(j.optString("call"), j.optString("to"), j.optString("stream_url")) }
        }
    }

    private fun dial(id: String, to: String, url: String) {
        // A job missing any field is dropped without a report.
        if (id.isEmpty() || to.isEmpty() || url.isEmpty()) return
        // One call at a time: refuse while a call is tracked or the phone isn't idle.
        if (call != null || tm.callState != TelephonyManager.CALL_STATE_IDLE) {
            log("calls: not calling $to now, the phone is busy")
            report(id, 0, "busy")
            return
        }
        // The slot is taken before placeCall, so a dial queued behind this one is refused as busy.
        call = id
        stream = url
        outgoing = true
        outcome = null
        runCatching { telecom.placeCall(Uri.fromParts("tel", to, null), Bundle()) }
            .onSuccess { log("calls: the AI is calling $to") }
            .onFailure {
                log("calls: couldn't call $to: ${it.message}")
                outcome = "failed"
                // Because outcome is set, finish reports "failed" instead of "no-answer".
                finish() // report the failure and clear the slot now
                return
            }
        // Hang up a placed call nobody answered in time.
        main.postDelayed({
            // This timer is never cancelled. Checking the id keeps it from ending a later call,
            // and voice == null means nobody answered.
            if (call == id && voice == null) {
                log("calls: $to didn't answer")
                outcome = "no-answer"
                endCall()
            }
        }, RING_MS)
    }

    // The per-call state reached ACTIVE: the placed call was answered, so the
    // conversation starts here.
    private fun onPrecise(state: Int) {
        // voice == null keeps a repeated ACTIVE state from starting a second voice.
        if (outgoing && state == PreciseCallState.PRECISE_CALL_STATE_ACTIVE && voice == null) {
            connect()
        }
    }

    // Starts the call's voice; when the voice ends, the call is hung up.
    private fun connect() {
        val url = stream ?: return
        connectedAt = System.currentTimeMillis()
        // stream and call are set and cleared together, so call is non-null whenever stream is.
        voice = CallVoice(ctx, url, call!!, log) { main.post { endCall() } }.also { it.start() }
    }

    // Ringing schedules the AI's answer, off-hook cancels it or starts the voice of an
    // answered incoming call, and idle ends the call and handles a missed one.
    private fun onState(state: Int, number: String) {
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // A second ring, such as a waiting call, is ignored while an answer is pending or
                // a call is tracked.
                if (ringing != null || call != null) return
                incomingFrom = e164(number)
                pickedUp = false
                // Set even for a call the filters skip, because the call-back lookup uses it.
                ringStart = System.currentTimeMillis()
                if (!Filters.aiMayAnswer(number, skip())) {
                    log("calls: not answering a saved contact or ignored number")
                    return
                }
                val r = Runnable {
                    ringing = null
                    // An empty number stands for a hidden caller.
                    if (tm.callState == TelephonyManager.CALL_STATE_RINGING) offer(incomingFrom ?: "")
                }
                ringing = r
                main.postDelayed(r, store.answerAfterSeconds * 1000L)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                ringing?.let { main.removeCallbacks(it) } // picked up before the timeout: not the AI's call
                ringing = null
                if (incomingFrom != null) pickedUp = true // answered calls are not missed
                // An incoming call the AI accepted starts its voice once off-hook.
                if (!outgoing && stream != null && voice == null) connect()
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                ringing?.let { main.removeCallbacks(it) }
                ringing = null
                // Read before finish, because incomingFrom is cleared first. finish runs before
                // missedCall, so the slot is free when the delayed check runs.
                val missedFrom = incomingFrom?.takeIf { !pickedUp } // only a call nobody picked up
                incomingFrom = null
                finish()
                missedFrom?.let { missedCall(it) }
            }
        }
    }

    private var ringStart = 0L

    // Asks the server whether the AI takes this call and, when granted and the phone is
    // still ringing, answers it; the voice starts once the call goes off-hook.
    private fun offer(from: String) {
        Thread {
            val loaded = runCatching { post("/relay/v1/call", JSONObject().put("from", from)) }
            main.post {
                val resp = loaded.getOrNull()
                val cid = resp?.body?.optString("call").orEmpty()
                val url = resp?.body?.optString("stream_url").orEmpty()
                // On any refusal the phone keeps ringing. The reason falls back from the server's
                // error, to the HTTP status, to the exception message.
                if (resp?.status != 200 || cid.isEmpty() || url.isEmpty()) {
                    val why = resp?.body?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: resp?.let { "HTTP ${it.status}" }
                        ?: loaded.exceptionOrNull()?.message
                    log("calls: not answering ${from.ifEmpty { "a hidden number" }}: $why")
                    return@post
                }
                if (tm.callState != TelephonyManager.CALL_STATE_RINGING) {
                    // The grant is still reported, with 0 seconds and no outcome. The slot is left
                    // alone, since a placed call may hold it by now.
                    report(cid, 0, null) // already stopped ringing: report the granted call as ended
                    return@post
                }
                call = cid
                stream = url
                outgoing = false
                // The voice is not started here but by the off-hook state that follows.
                runCatching { telecom.acceptRingingCall() }
                    .onSuccess { log("calls: the AI answered ${from.ifEmpty { "a hidden number" }}") }
                    .onFailure { log("calls: couldn't answer: ${it.message}"); finish() }
            }
        }.start()
    }

    // A call nobody answered: after a delay, and only while the phone is idle, ask the
    // server to have the AI call back.
    private fun missedCall(from: String) {
        if (!store.callBackMissed || from.isEmpty()) return
        // Look in the call log from shortly before this ring began.
        val since = ringStart - 5_000
        main.postDelayed({
            // The call back is dropped if another call started during the 45-second wait.
            if (call != null || tm.callState != TelephonyManager.CALL_STATE_IDLE) return@postDelayed
            Thread {
                // A failed lookup gives null, and aiMayCallBack decides on that.
                val lastType = runCatching { AndroidPhone.lastCallType(ctx, from, since) }.getOrNull()
                if (!Filters.aiMayCallBack(from, lastType, skip())) {
                    val why = when (lastType) {
                        CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> "declined"
                        else -> "a saved contact, ignored, or not in the call log"
                    }
                    log("calls: not calling back $from ($why)")
                    return@Thread
                }
                val r = runCatching { post("/relay/v1/call/missed", JSONObject().put("from", from)) }.getOrNull()
                val line = when {
                    r?.status == 200 && r.body.optBoolean("called_back") ->
                        "calls: the AI will call back $from"
                    r?.status == 200 ->
                        "calls: not calling back $from: ${r.body.optString("reason")}"
                    else -> "calls: not calling back $from: " +
                        (r?.body?.optString("error")?.takeIf { it.isNotEmpty() }
                            ?: r?.let { "HTTP ${it.status}" }
                            ?: "no answer from Quillgate")
                }
                log(line)
            }.start()
        }, CALL_BACK_AFTER_MS)
    }

    private fun endCall() {
        runCatching { telecom.endCall() }
        finish()
    }

    // The one exit: stop the voice, clear the slot, report the call. A never-connected
    // outgoing call without a recorded outcome is a no-answer.
    private fun finish() {
        // With no tracked call this does nothing, so the idle state and endCall can both call it
        // and the call is reported only once.
        val id = call ?: return
        // Whole seconds, rounded down. A call connected 125,900 ms ago reports 125.
        val seconds = if (connectedAt > 0) ((System.currentTimeMillis() - connectedAt) / 1000).toInt() else 0
        // A recorded outcome wins. Otherwise an outgoing call that never connected is a no-answer,
        // and any other call has no outcome.
        val why = outcome ?: if (outgoing && connectedAt == 0L) "no-answer" else null
        // The fields are cleared before the voice stops, so an end callback from the voice finds
        // no call and reports nothing again.
        call = null
        stream = null
        outgoing = false
        outcome = null
        connectedAt = 0L
        voice?.stop()
        voice = null
        report(id, seconds, why)
    }

    private fun report(id: String, seconds: Int, outcome: String?) {
        Thread {
            // A failed report is not retried, but the end is still logged.
            runCatching {
                val b = JSONObject().put("call", id).put("seconds", seconds)
                if (outcome != null) b.put("outcome", outcome)
                post("/relay/v1/call/end", b)
            }
            log("calls: call ended after ${seconds}s${if (outcome == null) "" else " ($outcome)"}")
        }.start()
    }

    private fun post(path: String, body: JSONObject): HttpResult =
        http("POST", store.server.trimEnd('/') + path, body, store.key)

    companion object {
        private const val CALL_BACK_AFTER_MS = 45_000L
        private const val LISTEN_PRECISE_CALL_STATE = 2048
        private const val RING_MS = 40_000L

        // capable checks two permissions that are not in runtime, so granting the runtime list
        // alone does not make it true.
        private val NEEDED = listOf(
            Manifest.permission.CAPTURE_AUDIO_OUTPUT,
            Manifest.permission.MODIFY_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
        )

        // Permissions requested at runtime.
        val runtime = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
        )

        // E.164 form: keep the international form, assume +1 for a 10-digit number, and
        // return empty for anything too short or too long to identify.
        fun e164(number: String): String {
            val digits = number.filter { it in '0'..'9' }
            // "+1 (212) 555-0100" has 11 digits and gives "+12125550100". A "+" number with fewer
            // than 8 or more than 15 digits gives empty.
            if (number.trim().startsWith("+")) return if (digits.length in 8..15) "+$digits" else ""
            val ten = Filters.normalizeContact(number)
            // Only a result of exactly 10 characters gets "+1". Anything else is treated as
            // unidentified.
            return if (ten.length == 10) "+1$ten" else ""
        }

        // Everything the call modes need is granted.
        fun capable(ctx: Context): Boolean =
            NEEDED.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
