package com.calletia.relay

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun runs() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("# Outreach", app.assets.open("AGENTS.md").bufferedReader().readLine().take(10))
        assert(app.resources.getIdentifier("ic_ui_check", "drawable", app.packageName) != 0)
        Store(app).dryRun = true
        Store(app).mcpUrl = "x"
        assertEquals(true, Store(app).dryRun)
    }
}
