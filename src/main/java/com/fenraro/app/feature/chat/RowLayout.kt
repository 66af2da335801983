package com.fenraro.app.feature.chat

/** How a row is laid out. */
enum class RowLayout { DELETED, SYSTEM, COMPACT, FULL }
