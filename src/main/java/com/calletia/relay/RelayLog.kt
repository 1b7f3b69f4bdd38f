package com.calletia.relay

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The relay's log: recent lines kept in a file under filesDir, so they outlive the process,
 * with every line also counted in [counts].
 */
object RelayLog {
    private const val KEEP = 200

    private var file: File? = null
    private val lines = ArrayList<String>()

    @Volatile var counts = Counts()

    /** Told of each new line, on the thread that added it; the Today screen listens here. */
    @Volatile var onLine: ((String) -> Unit)? = null

    @Synchronized
    fun init(ctx: Context) {
        if (file != null) return
        val f = File(ctx.filesDir, "relay.log")
        file = f
        if (f.exists()) {
            lines.addAll(f.readLines().takeLast(KEEP))
            f.writeText(lines.joinToString("") { "$it\n" })
        }
    }

    fun add(line: String) {
        counts.add(line)
        val stamped = SimpleDateFormat("MMM d HH:mm:ss", Locale.US).format(Date()) + "  " + line
        synchronized(this) {
            lines.add(stamped)
            if (lines.size > KEEP) lines.removeAt(0)
            file?.appendText("$stamped\n")
        }
        onLine?.invoke(stamped)
    }

    /** The latest lines, oldest first. */
    @Synchronized
    fun recent(): List<String> = lines.toList()
}
