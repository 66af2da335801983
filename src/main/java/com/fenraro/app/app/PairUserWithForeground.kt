package com.fenraro.app.app

/** pairs a userid with its foreground flag so one collect updates both. */
internal class PairUserWithForeground : suspend (String?, Boolean) -> Pair<String?, Boolean> {
    /**
     * Plain pairing with no filtering; a null userId passes through unchanged.
     */
    override suspend fun invoke(userId: String?, inForeground: Boolean): Pair<String?, Boolean> =
        userId to inForeground
}
