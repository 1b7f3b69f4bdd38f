package com.calletia.relay

/** One tag's outcome counts. */
data class TagTotals(val tag: String, val texted: Int, val failed: Int, val replied: Int, val optedOut: Int)
