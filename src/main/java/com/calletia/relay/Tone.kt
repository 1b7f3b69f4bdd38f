/*
 * Defines five constants, OK, WARN, BAD, INFO and IDLE, carrying no extra data.
 */
package com.calletia.relay

enum class Tone { OK, WARN, BAD, INFO, IDLE }
