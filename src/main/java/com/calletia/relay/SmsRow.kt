package com.calletia.relay

/**
 * Address and body are nullable, so a row may lack either.
 */
data class SmsRow(val id: Long, val address: String?, val body: String?, val date: Long)
