package com.calletia.relay

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun phone(digits: String): String =
    if (digits.length == 10)
        "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.takeLast(4)}"
    else
        digits

/** Formats a UTC ISO timestamp like "Tue Jun 30, 9:00 AM"; returns the input unchanged if it can't be parsed. */
fun dateTime(iso: String): String = runCatching {
    val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val output = SimpleDateFormat("EEE MMM d, h:mm a", Locale.US)
    output.format(checkNotNull(input.parse(iso.take(19))))
}.getOrDefault(iso)

class CampaignsActivity : android.app.Activity()
