package com.calletia.relay

import android.provider.CallLog

/**
 * Decides which texts and missed calls are passed on. Contacts are phones or
 * emails: phones are reduced to digits with a leading "1" country code trimmed,
 * emails are compared whole.
 */
object Filters {

    /** Loose shape of a login code, 4 to 8 digits. */
    private val CODE = Regex("""\b[A-Z]?-?\d{4,8}\b""")

    /** Words that usually come with a login code. */
    private val LOGIN_CODE_WORDS = Regex(
        """\b(verification|verify|passcode|one[- ]time|otp|2fa|two[- ]factor|security code|login code|log[- ]in code|sign[- ]in code|authentication code|your code|do not share|don'?t share)\b""",
        RegexOption.IGNORE_CASE,
    )

    fun normalizeContact(raw: String): String {
        val lowered = raw.trim().lowercase()
        if (lowered.contains('@')) return lowered
        val digits = lowered.filter { it in '0'..'9' }
        return if (digits.length == 11 && digits.startsWith("1")) digits.substring(1) else digits
    }

    fun parseList(text: String): Set<String> =
        text.lines().map { normalizeContact(it) }.filter { it.isNotEmpty() }.toSet()

    /** True for texts that look like two-step login codes. */
    fun looksLikeLoginCode(text: String): Boolean =
        LOGIN_CODE_WORDS.containsMatchIn(text) && CODE.containsMatchIn(text)

    /**
     * Pick out the new texts to pass on, counting the skipped ones by reason.
     */
    fun texts(
        rows: List<SmsRow>,
        after: Long,
        skip: Skip,
    ): Read<IncomingText> {
        var newAfterId = after
        val skips = mutableMapOf<String, Int>()
        val forward = mutableListOf<IncomingText>()

        fun because(rule: String) { skips[rule] = (skips[rule] ?: 0) + 1 }

        for (row in rows.sortedBy { it.id }) {
            if (row.id <= after) continue
            newAfterId = maxOf(newAfterId, row.id)
            val address = row.address?.trim().orEmpty()
            val participant = normalizeContact(address)

            // Short codes: service senders rather than people.
            if (!participant.contains('@') && participant.length < 10) {
                because("short code")
                continue
            }
            if (participant in skip.ignore) { because("ignore list"); continue }
            if (participant in skip.contacts && participant !in skip.allow) {
                because("saved contact")
                continue
            }
            val text = row.body?.trim().orEmpty()
            if (text.isEmpty()) { because("no text"); continue }
            if (looksLikeLoginCode(text)) { because("looks like a login code"); continue }

            forward += IncomingText(
                "android-sms-${row.id}-${row.date}",
                address,
                text,
            )
        }
        return Read(forward, newAfterId, skips)
    }

    /** Call log types that went unanswered: missed, voicemail, rejected. */
    private val UNANSWERED = setOf(CallLog.Calls.MISSED_TYPE, CallLog.Calls.VOICEMAIL_TYPE, CallLog.Calls.REJECTED_TYPE)

    /** Call log types that may be called back: missed, voicemail. */
    private val CALL_BACK = setOf(CallLog.Calls.MISSED_TYPE, CallLog.Calls.VOICEMAIL_TYPE)

    /**
     * An unknown (empty) number may always be answered; otherwise the number must
     * not be on the ignore list, and saved contacts only when allowed.
     */
    fun aiMayAnswer(number: String, skip: Skip): Boolean {
        val contact = normalizeContact(number)
        return contact.isEmpty() || (contact !in skip.ignore && (contact !in skip.contacts || contact in skip.allow))
    }

    fun aiMayCallBack(
        number: String,
        type: Int?,
        skip: Skip,
    ): Boolean {
        val contact = normalizeContact(number)
        return contact.length >= 10
            && type in CALL_BACK
            && aiMayAnswer(number, skip)
    }

    fun calls(
        rows: List<CallRow>,
        after: Long,
        skip: Skip,
    ): Read<MissedCall> {
        var newAfterId = after
        val skips = mutableMapOf<String, Int>()
        val missed = mutableListOf<MissedCall>()

        fun because(rule: String) { skips[rule] = (skips[rule] ?: 0) + 1 }

        for (row in rows.sortedBy { it.id }) {
            if (row.id <= after) continue
            newAfterId = maxOf(newAfterId, row.id)
            if (row.type !in UNANSWERED) continue
            val number = row.number?.trim().orEmpty()
            val participant = normalizeContact(number)
            if (row.presentation != CallLog.Calls.PRESENTATION_ALLOWED || participant.isEmpty()) { because("hidden number"); continue }
            // Short codes: service numbers rather than people.
            if (participant.length < 10) { because("short code"); continue }
            if (participant in skip.ignore) { because("ignore list"); continue }
            if (participant in skip.contacts && participant !in skip.allow) {
                because("saved contact")
                continue
            }
            missed += MissedCall("android-call-${row.id}-${row.date}", number, row.date)
        }
        return Read(missed, newAfterId, skips)
    }
}
