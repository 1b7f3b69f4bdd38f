package com.calletia.relay

import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Chat with the Calletia assistant over its streaming route.
 *
 * The events the assistant emits (`tool_start`, `text`, `tool_end`, `error`) are mapped onto the [AgentEvent] UI model. A `tool_end` may carry no tool name,
 * so calls are remembered from `tool_start` by call id. One turn runs at a time, and the open stream can be cancelled from another thread.
 */
class PackAgent(
    private val auth: CalletiaAuth,
    private val emit: (AgentEvent) -> Unit,
) : Chat {

    @Volatile private var working = false
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    // The assistant conversation; `reset()` starts a new one.
    @Volatile var sessionId: String = newSessionId(); private set

    /** Held for a whole turn, so `send` and `improve` never stream at the same time. */
    private val turns = Any()

    /** The session last warmed, so each session is warmed at most once. */
    @Volatile private var warmed: String = ""

    override val busy: Boolean get() = working

    /** Wake the assistant for the current session in the background, once per session and only while no turn is running. */
    fun warm() {
        val session = sessionId
        // Skipped while a turn runs and left unmarked, so a later call can still warm this
        // session.
        if (warmed == session || busy) return
        // Marked before the thread starts, so a failed warm-up is not retried for the same
        // session.
        warmed = session
        Thread({ assistantWarm(auth, session) }, "assistant-warm").start()
    }

    override fun reset() {
        // Closes any open stream first. A turn already running keeps the old session id it was
        // started with.
        cancel()
        sessionId = newSessionId()
    }

    override fun cancel() {
        // Set before the socket closes, so the failing turn's catch sees it and ends as done
        // instead of error.
        cancelled = true
        // Nothing may be open yet. A failure while closing is ignored.
        runCatching { connection?.disconnect() }
    }

    override fun send(text: String) {
        synchronized(turns) {
            // Checked once the lock is held, so two threads can never both believe the agent is free.
            if (busy) throw IllegalStateException("The assistant is still working on the last message.")
            working = true
            // A cancel from before this turn does not carry over into it.
            cancelled = false
            // Calls seen in tool_start, by id, so tool_end can reuse the name and input they were started with.
            val names = mutableMapOf<String, ToolCall>()
            try {
                assistantTurn(
                    auth,
                    text,
                    sessionId,
                    onOpened = { opened ->
                        connection = opened
                    },
                ) { event ->
                    when (event.optString("type")) {
                        "tool_start" -> {
                            val call = ToolCall(
                                id = event.optString("tool_call_id").ifEmpty { newSessionId("tool") },
                                name = event.optString("name"),
                                input = event.optJSONObject("input") ?: JSONObject(),
                            )
                            names[call.id] = call
                            emit(AgentEvent.Tool(call, AgentEvent.Status.RUNNING))
                        }
                        "tool_end" -> {
                            val id = event.optString("tool_call_id")
                            // An unseen id falls back to the end event's own name, with empty
                            // input.
                            val call = names[id] ?: ToolCall(id, event.optString("name"), JSONObject())
                            // String results are kept as they are. Other JSON values become their
                            // JSON text. No result gives a null preview.
                            val preview = event.opt("result")?.let { if (it is String) it else it.toString() }
                            val status = if (event.optBoolean("is_error")) AgentEvent.Status.ERROR else AgentEvent.Status.DONE
                            emit(AgentEvent.Tool(call, status, preview))
                        }
                        "text" -> emit(AgentEvent.Text(event.optString("delta")))
                        "error" -> throw AssistantRefused(
                            event.optString("message").ifEmpty { "The assistant stopped with an error. Try again." },
                            200,
                        )
                    }
                }
                // Sent only when the stream ends without throwing.
                emit(AgentEvent.Done)
            } catch (error: Exception) {
                // A turn the phone asked to stop ends as done, whichever exception the closed socket produces on the way out.
                emit(if (cancelled) AgentEvent.Done else AgentEvent.Error(describePack(error)))
            } finally {
                // Cleared so a later cancel cannot reach the socket of a finished turn.
                connection = null
                working = false
            }
        }
    }

    /** Ask the assistant to rewrite a first-contact SMS [draft] and return the rewritten text. */
    @Throws(AssistantRefused::class, SignInError::class, IOException::class, JSONException::class)
    fun improve(draft: String, business: String, goal: String): String = synchronized(turns) {
        // Never sets working, so busy stays false and cancel cannot stop it. A send made meanwhile
        // waits on the lock instead of throwing.
        val reply = StringBuilder()
        assistantTurn(
            auth,
            "You rewrite first-contact SMS texts that a small business owner sends from their own phone. Write like that person: short, plain, friendly, no markdown, no links unless the draft has one, no emoji unless the draft has them. Say who is texting and why. End with opt-out wording such as \"Say stop and I won't text again.\" Keep any {name} placeholder exactly as written. Under 300 characters. Reply with the text only.\n\n" +
                improvePrompt(draft, business, goal),
            sessionId,
        ) { event ->
            when (event.optString("type")) {
                "text" -> reply.append(event.optString("delta"))
                "error" -> throw AssistantRefused(event.optString("message").ifEmpty { "The rewrite failed. Try again." }, 200)
            }
        }
        val rewritten = reply.toString().trim()
        // A blank reply counts as a refusal. It carries 200 because the HTTP call itself
        // succeeded.
        if (rewritten.isEmpty()) throw AssistantRefused("The assistant didn't write a text. Try again.", 200)
        rewritten
    }
}
