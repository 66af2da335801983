/*
 * Holds routine form input, checks whether it can be submitted, and builds a JSON request body
 * whose fields depend on the chosen trigger.
 */
package com.fenraro.app.feature.routines

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Form state for a routine. Unset optional ids are left out of the
 * request body entirely.
 */
data class RoutineDraft(
    val name: String = "",
    val prompt: String = "",
    val agentUserId: String? = null,
    val trigger: RoutineTrigger = RoutineTrigger.SCHEDULE,
    val preset: SchedulePreset = SchedulePreset.DAILY,
    val customCron: String = "",
    val outputChannelId: String? = null,
    val listenChannelId: String? = null,
    val listenKeyword: String = "",
) {
    /**
     * Name, prompt and agent are required for every trigger; then each trigger adds its own check.
     * For example, a CUSTOM schedule with a blank cron fails, while DAILY passes.
     */
    fun isValid(): Boolean {
        if (name.isBlank() || prompt.isBlank() || agentUserId == null) return false
        return when (trigger) {
            RoutineTrigger.SCHEDULE ->
                if (preset == SchedulePreset.CUSTOM) customCron.isNotBlank() else true
            RoutineTrigger.CHANNEL_EVENT -> listenChannelId != null
            RoutineTrigger.API -> true
        }
    }

    /**
     * Name and prompt are trimmed. Schedule fields are written only for SCHEDULE and listen fields
     * only for CHANNEL_EVENT, so values left over from another trigger are never sent.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("name", name.trim())
        put("prompt", prompt.trim())
        agentUserId?.let { put("bot_user_id", it) }
        put("trigger_type", trigger.wire)
        if (trigger == RoutineTrigger.SCHEDULE) {
            // A preset sends its own cron plus its wire name; CUSTOM sends only the trimmed custom
            // rule.
            put("schedule_cron",
                if (preset == SchedulePreset.CUSTOM) customCron.trim() else preset.cron)
            // omit schedule_preset for custom rules
            if (preset != SchedulePreset.CUSTOM) put("schedule_preset", preset.wire)
        }
        outputChannelId?.let { put("output_channel_id", it) }
        if (trigger == RoutineTrigger.CHANNEL_EVENT) {
            listenChannelId?.let { put("listen_channel_id", it) }
            // A keyword that is blank after trimming is left out rather than sent empty.
            val kw = listenKeyword.trim()
            if (kw.isNotEmpty()) put("listen_keyword", kw)
        }
    }
}
