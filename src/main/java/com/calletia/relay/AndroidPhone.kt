package com.calletia.relay

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** How long a text may wait for the radio's sent result. */
private const val SEND_WAIT_MS = 60_000L

/** The phone's SMS inbox, call log and contacts through its content providers, and SmsManager for sending. */
class AndroidPhone(private val ctx: Context, private val skip: Skip) : Phone {

    override fun readTexts(after: Long): Read<IncomingText> {
        val rows = rows(ctx, Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms._ID} > ?", arrayOf(after.toString()), "${Telephony.Sms._ID} ASC") {
            SmsRow(it.getLong(0), it.getString(1), it.getString(2), it.getLong(3))
        }
        return Filters.texts(rows, after, skip)
    }

    override fun readCalls(after: Long): Read<MissedCall> {
        val rows = rows(ctx, CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
                CallLog.Calls.NUMBER_PRESENTATION),
            "${CallLog.Calls._ID} > ?", arrayOf(after.toString()), "${CallLog.Calls._ID} ASC") {
            CallRow(it.getLong(0), it.getString(1), it.getLong(2), it.getInt(3), it.getInt(4))
        }
        return Filters.calls(rows, after, skip)
    }

    /** Sends [text] in as many parts as it needs; null once the radio reports every part sent, else why not. */
    @Throws(InterruptedException::class)
    override fun send(to: String, text: String): String? {
        val sms = @Suppress("DEPRECATION") SmsManager.getDefault()
        val parts = sms.divideMessage(text)
        val action = "com.calletia.relay.SENT." + sent.incrementAndGet()
        val left = CountDownLatch(parts.size)
        var failure: String? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (resultCode != Activity.RESULT_OK && failure == null) failure = why(resultCode)
                left.countDown()
            }
        }
        ctx.registerReceiver(receiver, IntentFilter(action), null, results, Context.RECEIVER_NOT_EXPORTED)
        try {
            val intents = ArrayList(parts.indices.map {
                PendingIntent.getBroadcast(ctx, it, Intent(action).setPackage(ctx.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
            })
            sms.sendMultipartTextMessage(to, null, parts, intents, null)
            if (!left.await(SEND_WAIT_MS, TimeUnit.MILLISECONDS)) return "no answer from the radio"
            return failure
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            return e.message ?: e.javaClass.simpleName
        } finally {
            ctx.unregisterReceiver(receiver)
        }
    }

    companion object {
        private val sent = AtomicInteger()

        /** The sent results arrive here, since the relay's thread is busy waiting for them. */
        private val results by lazy { Handler(HandlerThread("sms-sent").apply { start() }.looper) }

        private fun why(code: Int): String = when (code) {
            SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "radio off"
            SmsManager.RESULT_ERROR_NULL_PDU -> "no PDU"
            else -> "error $code"
        }

        /** Reads every row of a query; a null cursor reads as empty. */
        private fun <T> rows(ctx: Context, uri: Uri, projection: Array<String>, selection: String?,
                             args: Array<String>?, order: String?, row: (Cursor) -> T): List<T> =
            ctx.contentResolver.query(uri, projection, selection, args, order)?.use { c ->
                val out = ArrayList<T>()
                while (c.moveToNext()) out.add(row(c))
                out
            } ?: emptyList()

        /** Saved phone numbers and emails, normalized as the filters compare them. */
        fun loadContacts(ctx: Context): Set<String> {
            val phones = rows(ctx, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null) { it.getString(0) }
            val emails = rows(ctx, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS), null, null, null) { it.getString(0) }
            return (phones + emails).filterNotNull().map { Filters.normalizeContact(it) }
                .filter { it.isNotEmpty() }.toSet()
        }

        private fun latest(ctx: Context, uri: Uri): Long =
            rows(ctx, uri, arrayOf("_id"), null, null, "_id DESC") { it.getLong(0) }.firstOrNull() ?: 0L

        fun latestSmsId(ctx: Context): Long = latest(ctx, Telephony.Sms.Inbox.CONTENT_URI)

        fun latestCallId(ctx: Context): Long = latest(ctx, CallLog.Calls.CONTENT_URI)

        /** The type of the newest call-log row from [number] since [since], or null when there is none. */
        fun lastCallType(ctx: Context, number: String, since: Long): Int? {
            val wanted = Filters.normalizeContact(number)
            return rows(ctx, CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} >= ?", arrayOf(since.toString()), "${CallLog.Calls.DATE} DESC") {
                Filters.normalizeContact(it.getString(0).orEmpty()) to it.getInt(1)
            }.firstOrNull { it.first == wanted }?.second
        }
    }
}
