package com.fenraro.app.feature.chat.agent

/** The panes of the agent tools sheet. */
enum class AgentSheet { SESSIONS, FILES, CONNECTORS }
