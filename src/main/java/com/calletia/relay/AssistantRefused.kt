package com.calletia.relay

/** The Calletia assistant answered, but with an error; [status] is the HTTP status. */
class AssistantRefused(message: String, val status: Int) : Exception(message)
