package com.calletia.relay

/** Intent extra naming the tab to open. */
const val EXTRA_TAB = "tab"

class MainActivity : android.app.Activity()
