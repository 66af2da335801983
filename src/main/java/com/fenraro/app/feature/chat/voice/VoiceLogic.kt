package com.fenraro.app.feature.chat.voice

import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.agent.getActionMetadata
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure decision logic for the voice-chat loop.
 */
object VoiceLogic {
    /** Strip formatting the TTS engine shouldn't read aloud. */
    fun forSpeech(text: String): String {
        var s = text
        // Drops a widget block, whose data ends at its first unescaped closing quote.
        s = s.replace(Regex("widget_type:\\s*\"[^\"]*\"\\s*data:\\s*\"(?:[^\"\\\\]|\\\\.)*\"", RegexOption.DOT_MATCHES_ALL), "")
        // Fenced code is replaced by a space so the words on either side stay apart.
        s = s.replace(Regex("(```|~~~)[\\s\\S]*?\\1"), " ")
        // Keeps only the link text of markdown links before bare URLs are removed below.
        s = s.replace(Regex("\\[([^\\]]+)]\\((?:https?|n0)://[^)]+\\)"), "$1")
        s = s.replace(Regex("(?i)\\bhttps?://\\S+"), "")
        s = s.replace(Regex("n0://\\S+"), "")
        // Markdown markers are stripped wherever they appear, so an underscore inside a word goes
        // too.
        s = s.replace(Regex("[*_~`#>]+"), "")
        s = s.replace(Regex("[ \\t]+"), " ")
        return s.lines()
            .map { it.trim().replace(Regex("^([-+•]|\\d+[.)])\\s+"), "") }
            .joinToString("\n")
            .trim()
    }

    /**
     * Find the bot reply to speak after the anchor message. A null anchor means
     * the last message, if it is a finished bot message. When the anchor id is
     * not found we fall back to the newest finished bot message in the last 3.
     */
    fun findBotResponse(messages: List<Message>, anchorId: String?): Message? {
        if (anchorId == null) {
            val last = messages.lastOrNull()
            return if (last != null && last.isBotMessage && last.agentWorking != true) last else null
        }
        // Uses the last match, so a repeated id anchors on its newest copy.
        val anchorIndex = messages.indexOfLast { it.id == anchorId }
        if (anchorIndex < 0) {
            // With an unknown anchor only the last 3 messages are searched, so an older reply is
            // never spoken.
            return messages.takeLast(3).lastOrNull { it.isBotMessage && it.agentWorking != true }
        }
        // Takes the newest finished bot reply after the anchor, skipping any still being worked
        // on.
        return messages.drop(anchorIndex + 1)
            .lastOrNull { it.isBotMessage && it.agentWorking != true }
    }

    /** True if the transcript is one of the dismiss phrases. */
    fun isDismiss(transcript: String): Boolean {
        // "Bye!" and " Stop. " both reduce to phrases in the set.
        val t = transcript.lowercase().trim().trimEnd('.', '!', '?').trim()
        return t in dismissPhrases
    }

    /**
     * The spoken yes/no confirmation prompt, only when the message's action is
     * pending. Null otherwise.
     */
    fun confirmationPrompt(message: Message): String? {
        val action = getActionMetadata(message) ?: return null
        if (!action.isPending) return null
        val summary = action.summary?.takeIf { it.isNotBlank() }
            ?: "The agent needs your approval to continue."
        return "I need your confirmation. ${forSpeech(summary)}. Do you want to approve or reject?"
    }

    /** Parse the voice keys of a payload into typed events, in order. */
    fun events(data: JsonObject): List<VoiceEvent> {
        val out = ArrayList<VoiceEvent>()
        val vs = (data["voice_status"] as? JsonPrimitive)?.content
        // A literal "null" string counts as no status.
        if (vs != null && vs.isNotBlank() && vs != "null") out.add(VoiceEvent.Status(vs))

        val chunk = data["voice_audio_chunk"] as? JsonObject
        if (chunk != null) {
            val b64 = (chunk["audio_b64"] as? JsonPrimitive)?.content
            val idx = (chunk["chunk_index"] as? JsonPrimitive)?.content?.toIntOrNull()
            val sentence = (chunk["sentence"] as? JsonPrimitive)?.content ?: ""
            if (b64 != null && idx != null) {
                // A chunk whose base64 fails to decode is dropped without adding any event.
                runCatching { java.util.Base64.getDecoder().decode(b64) }.getOrNull()?.let {
                    out.add(VoiceEvent.Chunk(idx, it, sentence))
                }
            }
        }
        if ((data["voice_stream_end"] as? JsonPrimitive)?.content == "true") {
            out.add(VoiceEvent.StreamEnd)
        }
        return out
    }

    private val dismissPhrases = setOf(
        "stop", "goodbye", "bye", "good bye", "exit",
        "end voice chat", "stop listening", "that's all",
    )
}
