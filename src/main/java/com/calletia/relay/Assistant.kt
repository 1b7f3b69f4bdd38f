/*
 * Assistant keeps one chat transcript and one lazily built agent, which talks to either the
 * Calletia backend or an Anthropic client with an MCP bridge, chosen by a stored setting. send()
 * records the user's message, marks the assistant busy and runs the agent on a background thread.
 * The agent's events are posted to the main looper, where onEvent folds them into itemList and
 * fires onChange. When a tool call needs approval, the agent thread blocks on a future in
 * approvals until answer() or cancel() completes it. Sign-in and sign-out run on their own threads
 * and post their results back to the main looper.
 */
package com.calletia.relay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture

object Assistant {
    private var agent: Chat? = null
    private var agentFor = ""

    /**
     * Keyed by tool call id. The agent thread inserts entries while answer() and cancel() remove
     * them, so every access goes through synchronized(approvals).
     */
    private val approvals = HashMap<String, CompletableFuture<Boolean>>()
    private val main = Handler(Looper.getMainLooper())
    var onChange: (() -> Unit)? = null

    @Volatile
    var signingIn = false
        private set
    var signInError: String? = null
        private set

    fun signIn(ctx: Context) {
        // Drops overlapping requests. signingIn is set here on the caller's thread and cleared
        // only inside the posted block below.
        if (signingIn) return
        val appContext = ctx.applicationContext
        val auth = Store(appContext).calletiaAuth()
        signingIn = true
        signInError = null
        onChange?.invoke()
        Thread({
            val result = runCatching {
                auth.signIn(
                    name = "Calletia for Android (${"${Build.MANUFACTURER} ${Build.MODEL}".trim()})",
                    open = { url ->
                        appContext.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                )
            }
            // Posting to the main looper keeps state changes and onChange on the main thread, even
            // though the sign-in ran on a worker thread.
            main.post {
                signingIn = false
                // A SignInError message is shown as it is, while any other failure is wrapped as a
                // connection problem.
                signInError = result.exceptionOrNull()
                    ?.let { (it as? SignInError)?.message ?: "Couldn't reach Calletia: ${it.message}" }
                onChange?.invoke()
            }
        }, "calletia-signin").start()
    }

    fun signOut(ctx: Context) {
        val auth = Store(ctx).calletiaAuth()
        // Resetting first clears the transcript and the agent at once, before the remote sign-out
        // finishes.
        reset()
        Thread({
            auth.signOut()
            main.post { onChange?.invoke() }
        }, "calletia-signout").start()
    }

    private fun agent(ctx: Context): Chat {
        val store = Store(ctx)
        val calletia = store.calletia
        val auth = store.calletiaAuth()
        // The agent is rebuilt whenever the backend or its credentials change.
        val fingerprint = if (calletia) "calletia ${auth.base} ${auth.session?.clientId}"
        else "${store.anthropicKey} ${store.businessKey} ${store.mcpUrl}"
        // For example, changing mcpUrl changes the fingerprint, so drop() cancels the old agent,
        // rejects its pending approvals and a new agent is built.
        if (agent == null || agentFor != fingerprint) {
            drop()
            // Posting every event to the main looper means onEvent is the only place the agent's
            // events change itemList.
            val emit: (AgentEvent) -> Unit = { main.post { onEvent(it) } }
            agent = if (calletia) {
                CalletiaAgent(auth, emit)
            } else {
                val system = ctx.assets.open("AGENTS.md").bufferedReader().use { it.readText() }
                val llm = claudeClient(store.anthropicKey, store.anthropicBaseUrl.ifEmpty { null })
                AssistantAgent(
                    client = llm,
                    bridge = BridgeMcp(store.mcpUrl, store.businessKey),
                    system = systemPrompt(system),
                    emit = emit,
                    // Blocks the agent thread until answer() or cancel() completes the future.
                    approve = { call ->
                        val future = CompletableFuture<Boolean>()
                        synchronized(approvals) { approvals[call.id] = future }
                        future.get()
                    },
                )
            }
            agentFor = fingerprint
        }
        return checkNotNull(agent)
    }

    private fun onEvent(e: AgentEvent) {
        when (e) {
            is AgentEvent.Text -> {
                // Streamed deltas join onto the trailing Reply, so "Hel" then "lo" give a single
                // Reply "Hello". A blank delta with no Reply before it adds nothing.
                val last = itemList.lastOrNull()
                if (last is Item.Reply) {
                    itemList[itemList.size - 1] = Item.Reply(last.text + e.delta)
                } else if (e.delta.isNotBlank()) {
                    itemList.add(Item.Reply(e.delta))
                }
            }
            is AgentEvent.Tool -> {
                // A later event for the same call id replaces the earlier item in place, so a
                // tool's progress shows as one row.
                val i = itemList.indexOfFirst { it is Item.Tool && it.event.call.id == e.call.id }
                if (i >= 0) itemList[i] = Item.Tool(e) else itemList.add(Item.Tool(e))
            }
            is AgentEvent.Done -> busy = false
            is AgentEvent.Error -> { itemList.add(Item.Problem(e.message)); busy = false }
        }
        onChange?.invoke()
    }

    fun send(ctx: Context, text: String) {
        // busy clears only on a Done or Error event, or on reset(), so a new message waits until
        // the current turn ends.
        if (busy || text.isBlank()) return
        val chat = try {
            agent(ctx)
        } catch (e: Exception) {
            // If building the agent fails, the error appears as a Problem item, busy stays false
            // and nothing is sent.
            itemList.add(Item.Problem(e.message ?: "Couldn't start the assistant.")); onChange?.invoke(); return
        }
        itemList.add(Item.User(text.trim()))
        busy = true
        onChange?.invoke()
        Thread({ chat.send(text.trim()) }, "assistant").start()
    }

    fun warm(ctx: Context) {
        val store = Store(ctx)
        if (store.calletia && store.calletiaAuth().signedIn) {
            (runCatching { agent(ctx) }.getOrNull() as? CalletiaAgent)?.warm()
        }
    }

    fun calletiaAgent(ctx: Context): CalletiaAgent? =
        runCatching { agent(ctx) }.getOrNull() as? CalletiaAgent

    fun answer(id: String, ok: Boolean) {
        // Removing the entry before completing it makes a repeated or unknown id a no-op.
        val gate = synchronized(approvals) { approvals.remove(id) } ?: return
        gate.complete(ok)
    }

    fun pending(): List<String> = synchronized(approvals) { approvals.keys.toList() }

    private fun drop() {
        cancel()
        agent = null
    }

    fun cancel() {
        agent?.cancel()
        synchronized(approvals) {
            // Completing with false releases any agent thread blocked in approve, which reads it
            // as a refusal.
            approvals.values.forEach { it.complete(false) }
            approvals.clear()
        }
    }

    fun reset() {
        // The agent's reset() runs first because drop() then cancels the agent and sets it to
        // null.
        agent?.reset()
        drop()
        itemList.clear()
        busy = false
        onChange?.invoke()
    }
    @Volatile var busy = false; private set

    sealed class Item {
        data class User(val text: String) : Item()
        data class Reply(val text: String) : Item()
        data class Tool(val event: AgentEvent.Tool) : Item()
        data class Problem(val text: String) : Item()
    }

    /**
     * A read-only view of the live list, so callers see later changes without copying.
     */
    val items: List<Item> get() = itemList
    private val itemList = mutableListOf<Item>()
}

/** Suggestion chips for the Assistant screen. */
val SUGGESTIONS = listOf(
    "How is the outreach going? Which variant gets more replies?",
    "Any new replies? Summarize them and suggest answers.",
    "Help me write two versions of a first text to recruit house cleaners.",
    "Follow up with everyone who hasn't replied in 3 days.",
)

/** Suggestion chips for the Calletia view. */
val CALLETIA_SUGGESTIONS = listOf(
    "What's new since I last checked?",
    "Any questions my AI couldn't answer? Suggest replies.",
    "Which of chats, calls and texts does my receptionist answer yet?",
)

/** Readable labels for tool names. */
val TOOL_LABEL = mapOf(
    "send_outreach" to "Text someone first",
    "reply" to "Reply",
    "set_status" to "Set status",
    "set_missed_call_text" to "Set missed-call text",
    "close_thread" to "Close conversation",
    "inbox" to "Checked the inbox",
    "outreach_report" to "Read the results",
    "read_thread" to "Read a conversation",
    "profile" to "Looked up the business",
)
