package com.calletia.relay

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
