@file:JvmName("StoreKt")

package com.calletia.relay

const val DEFAULT_SERVER = "https://relay-host.example"

const val CALLETIA_SERVER = "https://relay-host.example"

const val BRIDGE_SERVER = "https://bridge.relay-host.example"

const val DEFAULT_MCP_URL = "https://bridge.relay-host.example/mcp"
