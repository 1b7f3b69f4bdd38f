package com.calletia.relay

/** What an assistant turn reports to the screen: streamed text, tool calls, and its end. */
sealed class AgentEvent {
    data class Text(val delta: String) : AgentEvent()
    data class Tool(val call: ToolCall, val status: Status, val preview: String? = null) : AgentEvent()
    object Done : AgentEvent()
    data class Error(val message: String) : AgentEvent()

    enum class Status { RUNNING, DONE, ERROR, APPROVAL, DECLINED }
}
