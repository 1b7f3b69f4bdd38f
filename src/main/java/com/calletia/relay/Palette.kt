/*
 * Supplies every UI color as an Int, picking the light or dark value for each field once at
 * construction, so a Palette never switches theme afterwards. Neutral, accent and semantic fields
 * are read directly, while tone and soft turn a Tone into its strong or soft color.
 */
package com.calletia.relay

/**
 * Light or dark color set. [tone] and [soft] map a [Tone] to its strong and
 * soft color.
 */
class Palette(dark: Boolean) {
    // Neutrals.
    val bg: Int = (if (dark) 0xFF141417 else 0xFFF7F7F9).toInt()
    /**
     * Each hex literal here is above Int.MAX_VALUE, so Kotlin types it as Long; toInt() keeps the
     * low 32 bits, and the leading 0xFF byte becomes the sign bit of a negative Int.
     */
    val surface: Int = (if (dark) 0xFF1C1C20 else 0xFFFFFFFF).toInt()
    val surface2: Int = (if (dark) 0xFF232328 else 0xFFF2F2F5).toInt()
    val border: Int = (if (dark) 0xFF2C2C33 else 0xFFE6E6EB).toInt()
    val borderStrong: Int = (if (dark) 0xFF3A3A43 else 0xFFD4D4DC).toInt()
    val text: Int = (if (dark) 0xFFF4F4F5 else 0xFF18181B).toInt()
    val text2: Int = (if (dark) 0xFFB4B4BD else 0xFF52525B).toInt()
    val text3: Int = (if (dark) 0xFF7D7D88 else 0xFF8A8A96).toInt()

    // Accent.
    val accent: Int = (if (dark) 0xFF7C74FF else 0xFF4F46E5).toInt()
    val accentSoft: Int = (if (dark) 0xFF25234A else 0xFFEEF0FF).toInt()

    // Functional semantics: ok / warn / bad / info.
    val ok: Int = (if (dark) 0xFF34D399 else 0xFF16A34A).toInt()
    val okSoft: Int = (if (dark) 0xFF12291F else 0xFFE8F7EE).toInt()
    val warn: Int = (if (dark) 0xFFFBBF24 else 0xFFD97706).toInt()
    val warnSoft: Int = (if (dark) 0xFF2D2412 else 0xFFFDF4E3).toInt()
    val bad: Int = (if (dark) 0xFFF87171 else 0xFFDC2626).toInt()
    val badSoft: Int = (if (dark) 0xFF301818 else 0xFFFDECEC).toInt()
    val info: Int = (if (dark) 0xFF60A5FA else 0xFF2563EB).toInt()
    val infoSoft: Int = (if (dark) 0xFF16233A else 0xFFE9F0FE).toInt()

    /**
     * A when used as an expression must cover every Tone, so a new Tone needs a branch here and in
     * soft.
     */
    fun tone(t: Tone): Int = when (t) {
        Tone.OK -> ok
        Tone.WARN -> warn
        Tone.BAD -> bad
        Tone.INFO -> info
        // IDLE has no semantic color and falls back to the muted text3 neutral.
        Tone.IDLE -> text3
    }

    fun soft(t: Tone): Int = when (t) {
        Tone.OK -> okSoft
        Tone.WARN -> warnSoft
        Tone.BAD -> badSoft
        Tone.INFO -> infoSoft
        // IDLE's soft color is the neutral surface2 background.
        Tone.IDLE -> surface2
    }
}
