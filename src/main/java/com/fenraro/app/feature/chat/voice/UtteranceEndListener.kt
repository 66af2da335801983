package com.fenraro.app.feature.chat.voice

import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine once the utterance is done or has failed.
 * onStart is a no-op.
 */
class UtteranceEndListener internal constructor(
    private val cont: CancellableContinuation<Unit>,
) : UtteranceProgressListener() {
    /**
     * Only the end of the utterance matters to the waiting coroutine.
     */
    override fun onStart(utteranceId: String?) {}
    /**
     * Errors also resume with success, so playback moves on instead of failing; isActive prevents
     * resuming twice or after cancellation.
     */
    override fun onDone(utteranceId: String?) { if (cont.isActive) cont.resumeWith(Result.success(Unit)) }
    /**
     * The deprecated single-argument onError is abstract, so it must still be overridden.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) { if (cont.isActive) cont.resumeWith(Result.success(Unit)) }
}
