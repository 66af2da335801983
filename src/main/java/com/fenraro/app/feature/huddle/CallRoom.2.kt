package com.fenraro.app.feature.huddle

/* Is the call effectively over? True when nobody else (or only agents / the local participant)
 * remains. Empty is trivially "over" too. */
fun isLastPersonInCall(participants: List<CallParticipant>): Boolean =
    participants.all { it.isLocal || it.isAgent || it.id == "transcription-agent" }
