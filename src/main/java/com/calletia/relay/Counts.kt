/*
 * Tallies log lines by their opening words into volatile totals that other threads can read. add
 * is synchronized, so concurrent lines don't lose increments.
 */
package com.calletia.relay

/** Tallies of what was done and skipped, parsed from log lines. */
class Counts {
    @Volatile var forwarded = 0; private set
    @Volatile var sent = 0; private set
    @Volatile var failed = 0; private set
    @Volatile var missedCalls = 0; private set
    @Volatile var skipped = 0; private set
    @Volatile var aiAnswered = 0; private set
    @Volatile var aiCalled = 0; private set

    /**
     * Captures the leading count: a line starting with "skipped 3 " adds 3 to skipped.
     */
    private val skippedN = Regex("^skipped (\\d+) ")

    @Synchronized
    fun add(line: String) {
        when {
            line.startsWith("forwarded ") -> forwarded++
            line.startsWith("sent to ") -> sent++
            line.startsWith("FAILED to text") -> failed++
            line.startsWith("missed call ") && line.contains(": text back") -> missedCalls++
            line.startsWith("calls: the AI answered") -> aiAnswered++
            line.startsWith("calls: the AI is calling") -> aiCalled++
            else -> skippedN.find(line)?.let { skipped += it.groupValues[1].toInt() }
        }
    }
}
