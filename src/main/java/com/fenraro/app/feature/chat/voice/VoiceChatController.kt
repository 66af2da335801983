package com.fenraro.app.feature.chat.voice

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.ChatViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The voice loop with an agent: the device recognizer hears the user, the text is sent with the
 * voice flag, the reply's streamed audio chunks play in order ([ChunkQueue]); when no chunk comes
 * the reply is synthesized by the backend ([TtsClient]), and when that fails the system voice reads
 * it. Hands-free listens again after each reply.
 */
class VoiceChatController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val chat: ChatViewModel,
    private val tts: TtsClient,
    private val workspaceId: String,
    /** Plays one piece of MP3 audio to its end. */
    private val play: suspend (ByteArray) -> Unit = { bytes -> playMp3(context, bytes) },
) {
    private val _state = MutableStateFlow(VoiceUiState())
    val state: StateFlow<VoiceUiState> = _state.asStateFlow()

    // Streamed chunks go through the same play function used for backend speech.
    private val queue = ChunkQueue(play = { play(it) })
    private var events: Job? = null
    private var turn: Job? = null
    private var recognizer: SpeechRecognizer? = null
    private var systemVoice: TextToSpeech? = null
    // Set when the reply's voice stream started (status or chunk) or ended.
    private var streamStarted = false
    // Kept as a flow so the turn can suspend until StreamEnd arrives.
    private var streamEnded = MutableStateFlow(false)

    /** Starts receiving voice events and listening. */
    fun activate() {
        // Calling activate again while it is active does nothing.
        if (events != null) return
        chat.startVoiceEvents()
        events = scope.launch { chat.voiceEvents.collect(VoiceEventForwarder(this@VoiceChatController)) }
        listen()
    }

    /** Stops everything the loop holds. */
    fun deactivate() {
        // Each handle is nulled after it is released, so a repeat call only stops voice events and
        // sets IDLE again.
        chat.stopVoiceEvents()
        events?.cancel(); events = null
        turn?.cancel(); turn = null
        recognizer?.destroy(); recognizer = null
        systemVoice?.shutdown(); systemVoice = null
        _state.update { it.copy(phase = VoicePhase.IDLE) }
    }

    fun release() = deactivate()

    /** The big button: stop listening while listening, stop speaking while speaking, else listen. */
    fun talk() {
        when (_state.value.phase) {
            // Stopping makes the recognizer deliver its final results, which then get sent.
            VoicePhase.LISTENING -> { recognizer?.stopListening() }
            // Cancelling the turn also skips the hands-free relisten at the end of the turn.
            VoicePhase.SPEAKING -> { turn?.cancel(); systemVoice?.stop(); _state.update { it.copy(phase = VoicePhase.IDLE) } }
            else -> listen()
        }
    }

    fun toggle() = talk()

    fun setHandsFree(handsFree: Boolean) = _state.update { it.copy(handsFree = handsFree) }

    /** One voice event of the reply being streamed. */
    suspend fun onVoiceEvent(event: VoiceEvent) {
        // Both status and chunk events mark the stream as started. The first chunk switches the
        // phase to SPEAKING.
        when (event) {
            is VoiceEvent.Status -> { streamStarted = true; _state.update { it.copy(status = event.text) } }
            is VoiceEvent.Chunk -> {
                streamStarted = true
                _state.update { it.copy(phase = VoicePhase.SPEAKING, status = null) }
                queue.add(event.index, event.audio)
            }
            // StreamEnd releases the turn waiting in onHeard.
            VoiceEvent.StreamEnd -> { queue.flush(); streamEnded.value = true }
        }
    }

    private fun listen() {
        // The recognizer is created once and reused. If creation fails, recognition is reported as
        // unavailable.
        val r = recognizer ?: runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
            ?.also { it.setRecognitionListener(listener); recognizer = it }
        if (r == null) {
            _state.update { it.copy(phase = VoicePhase.IDLE, error = "Speech recognition isn't available on this device.") }
            return
        }
        // Clears the last transcript, error and status before a new listen.
        _state.update { it.copy(phase = VoicePhase.LISTENING, heard = "", error = null, status = null) }
        // Partial results update the heard text while the user speaks.
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    private fun heard(results: Bundle?): String =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onPartialResults(partialResults: Bundle?) {
            val text = heard(partialResults)
            if (text.isNotBlank()) _state.update { it.copy(heard = text) }
        }
        override fun onError(error: Int) {
            val msg = when (error) {
                // No match and silence return to IDLE without showing an error.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> null
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is needed."
                else -> "Couldn't hear you. Tap to try again."
            }
            _state.update { it.copy(phase = VoicePhase.IDLE, error = msg) }
        }
        override fun onResults(results: Bundle?) {
            val text = heard(results)
            // An empty result returns to IDLE without sending anything.
            if (text.isBlank()) { _state.update { it.copy(phase = VoicePhase.IDLE) }; return }
            onHeard(text)
        }
    }

    /** Sends what was heard and speaks the reply. */
    private fun onHeard(text: String) {
        _state.update { it.copy(heard = text) }
        // A dismiss phrase ends the voice session instead of being sent.
        if (VoiceLogic.isDismiss(text)) { deactivate(); return }
        // Taken before sending, so the reply search only looks past this message.
        val anchor = chat.state.value.messages.lastOrNull()?.id
        _state.update { it.copy(phase = VoicePhase.SENDING) }
        turn?.cancel(); turn = null
        // Flags are reset before sending, so stream events for the new reply count from the start.
        queue.reset(); streamStarted = false; streamEnded.value = false
        if (!chat.sendVoiceMessage(text)) {
            _state.update { it.copy(phase = VoicePhase.IDLE, error = "Couldn't send. Tap to try again.") }
            return
        }
        _state.update { it.copy(phase = VoicePhase.WAITING) }
        turn = scope.launch {
            // Waits with no time limit for a bot reply after the anchor. The lookup runs twice
            // because first returns the chat state, not the message.
            val reply = chat.state.first { VoiceLogic.findBotResponse(it.messages, anchor) != null }
                .let { VoiceLogic.findBotResponse(it.messages, anchor)!! }
            // A reply with a voice stream plays from its chunks; give a started stream time to end.
            if (!streamStarted) delay(STREAM_GRACE_MS)
            // Timing: with no stream event in 1.5 s, the stream is taken as absent. A stream that
            // has started gets up to 60 s to end.
            if (streamStarted) withTimeoutOrNull(STREAM_END_MS) { streamEnded.first { it } }
            queue.flush()
            // Fallback speech runs only when no chunk arrived, so a streamed reply is not spoken a
            // second time.
            if (queue.getReceived() == 0) speak(reply)
            // The confirmation prompt is spoken even when the reply played from chunks.
            VoiceLogic.confirmationPrompt(reply)?.let { speakText(it) }
            _state.update { it.copy(phase = VoicePhase.IDLE, status = null) }
            // Hands-free listens again only after a turn that runs to its end.
            if (_state.value.handsFree) listen()
        }
    }

    private suspend fun speak(reply: Message) = speakText(VoiceLogic.forSpeech(reply.content))

    private suspend fun speakText(text: String) {
        // Blank text neither changes the phase nor calls the backend.
        if (text.isBlank()) return
        _state.update { it.copy(phase = VoicePhase.SPEAKING) }
        val audio = runCatching { tts.synthesize(workspaceId, text) }.getOrNull()
        // A synthesis failure falls back to the system voice. A playback failure is ignored and
        // does not fall back.
        if (audio != null) runCatching { play(audio) } else speakWithSystemVoice(text)
    }

    /** The device's own voice, used when the backend cannot synthesize. */
    suspend fun speakWithSystemVoice(text: String) {
        // The engine is built once. An init failure or a 5 s timeout skips this speech silently,
        // and the next call tries again.
        val engine = systemVoice ?: withTimeoutOrNull(INIT_MS) {
            suspendCancellableCoroutine<TextToSpeech?> { cont ->
                var created: TextToSpeech? = null
                // The var lets the init callback hand back the engine it belongs to.
                created = TextToSpeech(context) { status ->
                    if (cont.isActive) cont.resumeWith(Result.success(if (status == TextToSpeech.SUCCESS) created else null))
                }
            }
        }?.also { systemVoice = it } ?: return
        // The timeout scales with length: 100 characters allow 120 × 100 + 5 000 = 17 000 ms.
        withTimeoutOrNull(SPEAK_MS_PER_CHAR * text.length + INIT_MS) {
            suspendCancellableCoroutine<Unit> { cont ->
                engine.setOnUtteranceProgressListener(UtteranceEndListener(cont))
                // If speak is refused, the coroutine resumes at once instead of waiting out the
                // timeout.
                if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reply") != TextToSpeech.SUCCESS && cont.isActive) {
                    cont.resumeWith(Result.success(Unit))
                }
            }
        }
    }

    private companion object {
        const val STREAM_GRACE_MS = 1_500L
        const val STREAM_END_MS = 60_000L
        const val INIT_MS = 5_000L
        const val SPEAK_MS_PER_CHAR = 120L

        /** Plays MP3 bytes through a MediaPlayer and returns when they have played. */
        suspend fun playMp3(context: Context, bytes: ByteArray) {
            // Written to a cache temp file so setDataSource can read it by path. The file is
            // deleted in finally.
            val file = File.createTempFile("voice", ".mp3", context.cacheDir).apply { writeBytes(bytes) }
            val player = MediaPlayer()
            try {
                // One piece plays for at most 60 s. Anything longer is cut off and released.
                withTimeoutOrNull(STREAM_END_MS) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        player.setOnCompletionListener { if (cont.isActive) cont.resumeWith(Result.success(Unit)) }
                        // Errors resume like completion, and returning true keeps the player from
                        // also calling the completion listener.
                        player.setOnErrorListener { _, _, _ -> if (cont.isActive) cont.resumeWith(Result.success(Unit)); true }
                        player.setDataSource(file.path)
                        // prepare blocks the calling thread until the file is ready.
                        player.prepare()
                        player.start()
                    }
                }
            } finally {
                // Runs on timeout and cancellation as well.
                player.release()
                file.delete()
            }
        }
    }
}
