package com.calletia.relay

import org.json.JSONArray
import org.json.JSONObject

/** The outreach report: totals per tag plus every text's status. */
data class OutreachReport(val totals: List<TagTotals>, val texts: List<OutreachText>) {
    companion object {
        fun fromJson(o: JSONObject): OutreachReport {
            val totalsObj = o.optJSONObject("totals") ?: JSONObject()
            val arr = o.optJSONArray("texts") ?: JSONArray()
            return OutreachReport(
                totals = totalsObj.keys().asSequence().map { tag ->
                    val t = totalsObj.getJSONObject(tag)
                    TagTotals(
                        tag = tag,
                        texted = t.optInt("texted"),
                        failed = t.optInt("failed"),
                        replied = t.optInt("replied"),
                        optedOut = t.optInt("opted_out"),
                    )
                }.toList(),
                texts = (0 until arr.length()).map { i ->
                    val x = arr.getJSONObject(i)
                    OutreachText(
                        to = x.optString("to"),
                        name = x.optStringOrNull("name"),
                        tag = x.optStringOrNull("tag"),
                        firstText = x.optString("first_text"),
                        status = x.optString("status"),
                        reply = x.optStringOrNull("reply"),
                        optedOut = x.optBoolean("opted_out"),
                    )
                },
            )
        }

        private fun JSONObject.optStringOrNull(key: String): String? =
            if (isNull(key)) null else optString(key)
    }
}
