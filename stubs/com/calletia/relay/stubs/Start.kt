// The start: the host's part of running the app here. Opens MainActivity under Robolectric against
// the stand-ins, prints the text the chosen tab shows and saves a picture of it to
// target/screen-<tab>.png. Run: mvn -B -q test -Dtest=Start -Dtab=today
package com.calletia.relay.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.calletia.relay.EXTRA_TAB
import com.calletia.relay.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h868dp-420dpi")
class Start {
    @Test fun start() {
        val tab = System.getProperty("tab") ?: "today"
        val app = RuntimeEnvironment.getApplication()
        StandIn().use { standIn ->
            standIn.configure(app)
            PhoneStandIn.install()
            val activity = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra(EXTRA_TAB, tab)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val (w, h) = 1080 to 2280
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, w, h)
            printText(root)
            val picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            val file = File("target/screen-$tab.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${file.absolutePath}")
        }
    }

    /** Every shown text in screen order; an empty field shows its hint in brackets. */
    private fun printText(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is EditText && v.text.isEmpty()) println("[${v.hint}]")
        // Through the field's transformation, so a key prints as the dots the screen shows.
        else if (v is TextView && v.text.isNotEmpty()) println(v.transformationMethod?.getTransformation(v.text, v) ?: v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printText(v.getChildAt(i))
    }
}
