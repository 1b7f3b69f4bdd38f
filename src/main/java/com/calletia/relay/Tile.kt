package com.calletia.relay

/** A counter tile on the Today screen, with an optional URL. */
data class Tile(val icon: String, val label: String, val n: Int, val url: String?)
