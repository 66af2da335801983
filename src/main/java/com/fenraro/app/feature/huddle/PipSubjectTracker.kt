package com.fenraro.app.feature.huddle

/**
 * Stateful PiP subject tracker.
 *
 * Remembers the id of the last picked subject and hands it to
 * `HuddlePipPolicy.pickSubject` on every [update]. [reset] forgets it.
 */
class PipSubjectTracker {
    private var lastId: String? = null

    /**
     * Picks the subject for the new roster and remembers its id for the next call.
     * Returns the new [PipSubject], or null when none was picked.
     */
    fun update(participants: List<CallParticipant>): PipSubject? {
        // The last id is passed so the policy can keep the same participant across roster updates
        // instead of re-picking.
        val subject = HuddlePipPolicy.pickSubject(
            participants,
            lastId,
        )
        // A null pick clears the remembered id too, so the next update gets no previous subject to
        // prefer.
        lastId = subject?.participant?.id
        return subject
    }

    /**
     * Clears the tracked subject id.
     */
    fun reset() {
        lastId = null
    }
}
