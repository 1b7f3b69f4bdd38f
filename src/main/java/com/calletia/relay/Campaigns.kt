package com.calletia.relay

// Text campaigns: paste a list, write one message with {name}, send it to each row.
object Campaigns {
    private val NUMBER = Regex("""(\+?1[\s.-]?)?\(?\d{3}\)?[\s.-]?\d{3}[\s.-]?\d{4}""")
    private val EDGES = Regex("""^[\s,;\t|-]+|[\s,;\t|-]+$""")
    private val NAME_FIELD = Regex("""\{\s*name\s*\}""", RegexOption.IGNORE_CASE)
    /**
     * Whole word only: "STOP" matches, "stopped" does not.
     */
    private val STOP = Regex("""\bstop\b""", RegexOption.IGNORE_CASE)

    // Longest filled message a campaign may send.
    const val MAX_CHARS = 480

    // Pull rows out of pasted text, one per line: the number is the first phone-number-looking
    // run on the line (punctuation, +1, and area-code parens stripped) and the name is the rest.
    // Lines without a 10-digit number are skipped and returned as they were, and duplicates by
    // digits collapse to the first.
    fun parseRecipients(text: String): Recipients {
        val rows = ArrayList<Recipient>()
        val skipped = ArrayList<String>()
        val seen = HashSet<String>()
        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            val match = NUMBER.find(trimmed)
            var digits = match?.value?.filter { it in '0'..'9' } ?: ""
            // "+1 (555) 123-4567" gives "15551234567", trimmed to "5551234567".
            if (digits.length == 11 && digits.startsWith("1")) digits = digits.substring(1)
            if (digits.length != 10) { skipped.add(trimmed); continue }
            // Repeats are dropped without going into skipped.
            if (!seen.add(digits)) continue
            // Removes the matched number text, then separators left at the ends: "555-123-4567,
            // Ann Lee" gives "Ann Lee".
            val name = trimmed.replaceFirst(match!!.value, "").replace(EDGES, "").trim()
            rows.add(Recipient(digits, name))
        }
        return Recipients(rows, skipped)
    }

    // Swap each "{name}" (any case inside the braces) for the first word of the row's name;
    // blank names fill as "there", so one template serves named and bare numbers.
    fun fill(template: String, name: String): String {
        // "Ann Lee" gives "Ann"; a blank name splits to [""] and becomes "there".
        val first = name.trim().split(Regex("\\s+")).first().ifEmpty { "there" }
        // Escaped so a "$" or "\" in a name is inserted literally.
        return template.replace(NAME_FIELD, Regex.escapeReplacement(first)).trim()
    }

    // Compliance gate: a campaign must carry "stop" somewhere, whatever case.
    fun hasOptOut(text: String): Boolean = STOP.containsMatchIn(text)

    // The reasons this campaign can't send, empty when it can. Lengths are measured on the
    // longest filled message.
    fun problems(message: String, rows: List<Recipient>): List<String> {
        val lengths = rows.map { fill(message, it.name).length }
        // The blank-name fill keeps the list non-empty, since max() throws on an empty list.
        val longest = (lengths + fill(message, "").length).max()
        val out = ArrayList<String>()
        if (message.isBlank()) out.add("Write the text.")
        if (message.isNotBlank() && !hasOptOut(message)) {
            out.add("Add opt-out wording, like \"Say stop and I won't text again.\" Texts without " +
                "\"stop\" are refused.")
        }
        if (longest > MAX_CHARS) out.add("Keep it under $MAX_CHARS characters (longest is $longest).")
        if (rows.isEmpty()) out.add("Add at least one phone number.")
        return out
    }
}
