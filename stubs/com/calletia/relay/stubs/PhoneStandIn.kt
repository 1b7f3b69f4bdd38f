// Stand-in for the phone itself under Robolectric: the SMS, call-log and contacts providers (each a
// table in an in-memory SQLite database, queried for real), and the radio (a shadow of SmsManager,
// named in robolectric.properties), which splits texts and reports each one sent (or, when told,
// failed).
package com.calletia.relay.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import java.util.concurrent.CopyOnWriteArrayList

/** A provider whose every path names a table of the same name (its last segment). */
open class TableProvider(private val tables: Map<String, String>) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                tables.forEach { (name, columns) -> db.execSQL("CREATE TABLE $name (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)") }
            }
            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }.writableDatabase
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query(uri.lastPathSegment, projection, selection, args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insertOrThrow(uri.lastPathSegment, null, values).toString())

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update(uri.lastPathSegment, values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(uri.lastPathSegment, selection, args)
    override fun getType(uri: Uri): String? = null
}

class SmsProvider : TableProvider(mapOf("inbox" to "address TEXT, body TEXT, date INTEGER"))
class CallLogProvider : TableProvider(mapOf("calls" to "number TEXT, date INTEGER, type INTEGER, presentation INTEGER"))
class ContactsProvider : TableProvider(mapOf("phones" to "data1 TEXT", "emails" to "data1 TEXT"))

/**
 * The radio: SmsManager's parts and its sent results. Texts split as GSM would (160 characters
 * alone, 153 a part), or as UCS-2 (70, 67) when any character is outside plain ASCII.
 */
@Implements(SmsManager::class)
class RadioShadow : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> {
        val gsm = text.all { it.code in 10..126 }
        val (alone, part) = if (gsm) 160 to 153 else 70 to 67
        return ArrayList(if (text.length <= alone) listOf(text) else text.chunked(part))
    }

    @Implementation
    public override fun sendMultipartTextMessage(to: String, center: String?, parts: ArrayList<String>,
                                                 sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(to, center, parts, sent, delivered)
        val code = PhoneStandIn.failWith
        PhoneStandIn.sent.add(PhoneStandIn.Sent(to, parts.joinToString(""), code == null))
        sent?.forEach { it.send(RuntimeEnvironment.getApplication(), code ?: Activity.RESULT_OK, null) }
    }
}

class PhoneStandIn private constructor(private val ctx: Context) {
    /** What the radio did with each text it was handed: the number, the text and its result. */
    class Sent(val to: String, val text: String, val ok: Boolean)

    fun text(from: String, body: String, at: Long = System.currentTimeMillis()) {
        ctx.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put("address", from); put("body", body); put("date", at)
        })
    }

    fun call(number: String, type: Int = CallLog.Calls.MISSED_TYPE, at: Long = System.currentTimeMillis(),
             presentation: Int = CallLog.Calls.PRESENTATION_ALLOWED) {
        ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put("number", number); put("date", at); put("type", type); put("presentation", presentation)
        })
    }

    fun contact(phoneOrEmail: String) {
        val uri = if ('@' in phoneOrEmail) ContactsContract.CommonDataKinds.Email.CONTENT_URI
        else ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        ctx.contentResolver.insert(uri, ContentValues().apply { put("data1", phoneOrEmail) })
    }

    companion object {
        val sent = CopyOnWriteArrayList<Sent>()
        /** While set, the radio reports every text as failed with this result code. */
        @Volatile var failWith: Int? = null

        /** Registers the providers with Robolectric and switches the radio on. */
        fun install(): PhoneStandIn {
            Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
            Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
            Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
            sent.clear()
            failWith = null
            return PhoneStandIn(RuntimeEnvironment.getApplication())
        }
    }
}
