package com.calletia.relay

import org.json.JSONObject

/** One tool offered by an MCP server, with its input schema. */
data class McpTool(val name: String, val description: String, val inputSchema: JSONObject)
