/*
 * One recipient row: a destination string and a non-null name.
 */
package com.calletia.relay

data class Recipient(val to: String, val name: String)
