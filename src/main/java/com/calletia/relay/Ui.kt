package com.calletia.relay

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

class Ui(val ctx: Context) {
    /**
     * The palette is fixed from the night-mode flag when this object is built, so a later theme
     * change only takes effect on a new Ui.
     */
    val p: Palette = Palette(
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    )

    /**
     * This truncates rather than rounds. At density 2.625, dp(1) is 2 and dp(10) is 26.
     */
    fun dp(n: Int): Int = (n * ctx.resources.displayMetrics.density).toInt()
    fun dpf(n: Float): Float = n * ctx.resources.displayMetrics.density

    /** A rounded rectangle fill, with an optional stroke. */
    fun rounded(fill: Int, radius: Int = 12, stroke: Int? = null, strokeDp: Int = 1) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dpf(radius.toFloat())
            if (stroke != null) setStroke(dp(strokeDp), stroke)
        }

    /**
     * The mask is the background's shape filled opaque, so presses keep the corner radius and
     * still show on a fully transparent fill.
     */
    private fun pressable(bg: GradientDrawable): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(0x22808090), bg,
            (bg.constantState!!.newDrawable().mutate() as GradientDrawable).apply { setColor(Color.WHITE) })

    fun lp(
        w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        top: Int = 0, weight: Float = 0f
    ) = LinearLayout.LayoutParams(w, h, weight).apply { topMargin = dp(top) }

    fun column(gap: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        if (gap > 0) {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // The divider has a size but no colour, so it only adds a transparent gap between
            // children, never before the first or after the last.
            dividerDrawable = GradientDrawable().apply { setSize(0, dp(gap)) }
        }
    }

    fun row(gap: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        if (gap > 0) {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // This is the horizontal counterpart: the gap is a width, not a height.
            dividerDrawable = GradientDrawable().apply { setSize(dp(gap), 0) }
        }
    }

    // ---- type -------------------------------------------------------------

    fun text(t: CharSequence, size: Float = 14f, color: Int = p.text, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = t; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(0f, 1.15f)
        }

    /** Page/screen heading. */
    fun title(t: String) = text(t, 24f, p.text, bold = true).apply { letterSpacing = -0.01f }
    /** A lead line under a heading. */
    fun lede(t: CharSequence) = text(t, 14f, p.text2)
    /** Small grey helper text. */
    fun muted(t: CharSequence, size: Float = 13f) = text(t, size, p.text2)

    // ---- iconography --------------------------------------------------------

    /** Looks up a `drawable/ic_ui_*` icon by name and tints it. */
    fun icon(name: String, color: Int = p.text2, size: Int = 18): ImageView =
        ImageView(ctx).apply {
            // A name with no matching drawable resolves to id 0 rather than throwing.
            setImageResource(ctx.resources.getIdentifier("ic_ui_$name", "drawable", ctx.packageName))
            imageTintList = ColorStateList.valueOf(color)
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        }

    // ---- content containers -------------------------------------------------

    /** A bordered surface card with an optional title. */
    fun card(title: String? = null, pad: Int = 16) = column(gap = 10).apply {
        background = rounded(p.surface, 12, p.border)
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad)); elevation = dpf(0.5f)
        if (title != null) addView(text(title, 15f, p.text, bold = true))
    }

    enum class Kind { PRIMARY, NORMAL, GHOST, DANGER }

    /**
     * A button: 10dp radius, 44dp touch height (52 when big), medium-weight label,
     * and a role — normal (filled neutral), primary (accent), ghost (text only),
     * danger (bad).
     */
    fun button(
        label: String, kind: Kind = Kind.NORMAL, iconName: String? = null,
        big: Boolean = false, onClick: () -> Unit
    ): LinearLayout {
        val (labelColor, bg, stroke) = when (kind) {
            Kind.PRIMARY -> Triple(Color.WHITE, p.accent, null)
            Kind.NORMAL  -> Triple(p.text, p.surface, p.borderStrong)
            // Ghost buttons use a fully transparent fill, so only the ripple shows on press.
            Kind.GHOST   -> Triple(p.text2, Color.TRANSPARENT, null)
            Kind.DANGER  -> Triple(Color.WHITE, p.bad, null)
        }
        return row(gap = 8).apply {
            gravity = Gravity.CENTER
            background = pressable(rounded(bg, 10, stroke))
            minimumHeight = dp(if (big) 52 else 44)
            setPadding(dp(18), 0, dp(18), 0)
            isClickable = true; isFocusable = true
            if (iconName != null) addView(icon(iconName, color = labelColor, size = 18))
            // The "label" tag is what setLabel finds. The icon carries no tag, so it is never
            // matched.
            addView(text(label, if (big) 16f else 15f, labelColor, bold = true).apply { tag = "label" })
            setOnClickListener { onClick() }
        }
    }

    /** Updates a button's label in place. */
    fun setLabel(button: LinearLayout, label: String) {
        (button.findViewWithTag<TextView>("label"))?.text = label
    }

    /** Disabled controls fade rather than grey out. */
    fun enable(v: View, on: Boolean) {
        v.isEnabled = on
        // Disabled views stay visible at 45% opacity, and isEnabled also stops clicks.
        v.alpha = if (on) 1f else 0.45f
    }

    /** A switch row: title over hint, and the whole row is tappable. */
    fun toggle(label: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit): LinearLayout {
        val sw = Switch(ctx).apply {
            isChecked = checked
            thumbTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.WHITE, Color.WHITE))
            trackTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(p.accent, p.borderStrong))
            // The listener is attached after the initial isChecked, so building the row never
            // fires onChange.
            setOnCheckedChangeListener { _, c -> onChange(c) }
        }
        return row(gap = 12).apply {
            setPadding(0, dp(6), 0, dp(6))
            addView(column(gap = 2).apply {
                addView(text(label, 15f, p.text, bold = true))
                if (hint != null) addView(muted(hint, 13f))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
            addView(sw)
            // toggle() goes through the checked-change listener, so a tap on the row reports to
            // onChange just like a tap on the switch.
            setOnClickListener { sw.toggle() }
        }
    }

    /** A tinted notice: a tone icon, body text and an optional action. */
    fun notice(tone: Tone, body: CharSequence, action: View? = null): LinearLayout =
        row(gap = 10).apply {
            background = rounded(p.soft(tone), 10, null)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Tones other than OK and INFO all get the alert icon.
            addView(icon(if (tone == Tone.OK) "check" else if (tone == Tone.INFO) "dot" else "alert",
                color = p.tone(tone), size = 18))
            addView(text(body, 14f, p.text), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
            if (action != null) addView(action)
        }

    /**
     * A stat tile: an icon, a small muted label, and the number, coloured by tone.
     *
     * Returns the tile and its number so the caller can update the value without
     * rebuilding the tile. When [opens] is set the tile is pressable.
     */
    fun stat(iconName: String, label: String, tone: Tone? = null, opens: Boolean = false):
            Pair<LinearLayout, TextView> {
        // The value starts as "0". Callers replace it through the returned TextView.
        val value = text("0", 22f, if (tone != null) p.tone(tone) else p.text, bold = true)
        val box = column(gap = 2).apply {
            val bg = rounded(p.surface, 12, p.border)
            background = if (opens) pressable(bg) else bg
            setPadding(dp(14), dp(12), dp(10), dp(12))
            addView(row(gap = 6).apply {
                addView(icon(iconName, p.text3, 14))
                val name = muted(label, 12f)
                name.maxLines = 1; name.ellipsize = TextUtils.TruncateAt.END
                addView(name, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
                // A chevron only on tiles that open something.
                if (opens) addView(icon("chevron", p.text3, 14))
            })
            addView(value)
        }
        return box to value
    }

    /** A coloured status dot. */
    fun statusDot(color: Int, size: Int = 10): View = View(ctx).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    // ---- the checklist primitives ---------------------------------------------

    enum class StepState { DONE, CURRENT, LATER }

    /**
     * A checklist step: a card with a number badge, a title, and a body.
     * Done = green check, current = accent border + accent badge, later = dimmed
     * and without its body.
     */
    fun step(n: Int, state: StepState, title: String, body: View?): LinearLayout =
        row(gap = 14).apply {
            // Top gravity keeps the badge level with the title when the body is tall.
            gravity = Gravity.TOP
            background = rounded(p.surface, 12,
                if (state == StepState.CURRENT) p.accent else p.border,
                if (state == StepState.CURRENT) 2 else 1)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(FrameLayout(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(when (state) {
                        StepState.DONE -> p.ok; StepState.CURRENT -> p.accent; StepState.LATER -> p.surface2
                    })
                }
                if (state == StepState.DONE) {
                    addView(icon("check", color = Color.WHITE, size = 16),
                        FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))
                } else {
                    addView(text("$n", 14f, when (state) {
                        StepState.CURRENT -> Color.WHITE; else -> p.text2
                    }, bold = true), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                }
            }, LinearLayout.LayoutParams(dp(28), dp(28)))
            addView(column(gap = 10).apply {
                addView(text(title, 16f, if (state == StepState.LATER) p.text2 else p.text, bold = true))
                // A LATER step never shows its body, even when one is passed.
                if (body != null && state != StepState.LATER) addView(body)
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
        }

    /**
     * A permission row: a tinted state box with an icon, a name, a detail line, and
     * — while missing — the action that grants it, on the end.
     */
    fun perm(okNow: Boolean, iconName: String, title: String, detail: String,
             action: View?): LinearLayout = row(gap = 12).apply {
        setPadding(0, dp(6), 0, dp(6))
        addView(FrameLayout(ctx).apply {
            background = rounded(if (okNow) p.okSoft else p.surface2, 8)
            addView(icon(if (okNow) "check" else iconName,
                    color = if (okNow) p.ok else p.text2, size = 16),
                FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(32), dp(32)))
        addView(column(gap = 2).apply {
            addView(text(title, 15f, p.text, bold = true))
            addView(muted(detail, 13f))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
        // The action is dropped once the permission is granted, so callers can pass it every time.
        if (!okNow && action != null) addView(action)
    }

    /** A muted label with its value on the end. */
    fun fact(label: String, value: String) = row().apply {
        setPadding(0, dp(4), 0, dp(4))
        addView(muted(label, 14f), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f))
        addView(text(value, 14f, p.text, bold = true))
    }

    fun field(hintText: String, value: String = "", password: Boolean = false, lines: Int = 1): EditText =
        EditText(ctx).apply {
            hint = hintText; setText(value)
            setTextColor(p.text); setHintTextColor(p.text3); textSize = 15f
            background = rounded(p.surface, 10, p.borderStrong)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // Password takes precedence over lines. Plain single-line fields use the URI
            // variation.
            inputType = when {
                password -> android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                lines > 1 -> android.text.InputType.TYPE_CLASS_TEXT or
                             android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_URI
            }
            if (lines > 1) { minLines = lines; gravity = Gravity.TOP }
            // A password's input type is single-line already; setSingleLine would swap its dots
            // for plain text.
            else if (!password) setSingleLine(true)
        }

    /**
     * A segmented control. Each segment's tag marks whether it is selected; the
     * selected one is painted on a surface, the rest keep the muted text colour.
     */
    fun segmented(options: List<String>, selected: Int, onPick: (Int) -> Unit): LinearLayout =
        row().apply row@{
            background = rounded(p.surface2, 8)
            setPadding(dp(2), dp(2), dp(2), dp(2))
            options.forEachIndexed { i, label ->
                addView(text(label, 13f, p.text2, bold = true).apply {
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    // The tag is a Boolean selection flag that paint reads. An out-of-range
                    // selected index starts with no segment selected.
                    this.tag = (i == selected)
                    setOnClickListener {
                        (0 until this@row.childCount).forEach { j ->
                            this@row.getChildAt(j).tag = (j == i)
                        }
                        // Tags are rewritten and repainted before onPick runs, so the callback
                        // sees the new selection already drawn.
                        this@Ui.paint(this@row)
                        onPick(i)
                    }
                })
            }
            paint(this)
        }

    private fun paint(row: LinearLayout) {
        for (i in 0 until row.childCount) {
            // Every child must be a TextView. Adding any other view to the row makes this cast
            // throw.
            val seg = row.getChildAt(i) as TextView
            val on = seg.tag == true
            // The 6dp inner radius sits inside the 8dp track with 2dp padding, so the corners stay
            // concentric.
            seg.background = if (on) rounded(p.surface, 6) else null
            seg.setTextColor(if (on) p.text else p.text2)
        }
    }
}
