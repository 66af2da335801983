package com.fenraro.app.feature.studio

/** A studio-agent failure surfaced to the caller. */
class StudioAgentException(message: String) : Exception(message)
