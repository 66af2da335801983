/*
 * Holds one routine as decoded from and encoded to JSON with kotlinx.serialization, mapping
 * snake_case keys to properties whose defaults let absent keys still decode. Two computed
 * properties turn the stored trigger string and cron into typed and display forms.
 */
package com.fenraro.app.feature.routines

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A scheduled or event-driven routine. */
@Serializable
data class Routine(
    val id: String,
    val name: String = "",
    @SerialName("bot_app") val botApp: String? = null,
    @SerialName("bot_app_name") val botAppName: String? = null,
    @SerialName("bot_app_avatar") val botAppAvatar: String? = null,
    val prompt: String = "",
    @SerialName("output_channel") val outputChannel: String? = null,
    @SerialName("output_channel_name") val outputChannelName: String? = null,
    @SerialName("trigger_type") val triggerType: String = "schedule",
    @SerialName("schedule_cron") val scheduleCron: String? = null,
    @SerialName("api_token") val apiToken: String? = null,
    @SerialName("listen_channel") val listenChannel: String? = null,
    @SerialName("listen_channel_name") val listenChannelName: String? = null,
    @SerialName("listen_keyword") val listenKeyword: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("last_run_at") val lastRunAt: String? = null,
    @SerialName("run_count") val runCount: Int = 0,
    @SerialName("last_run_status") val lastRunStatus: String? = null,
    val created: String? = null,
) {
    /**
     * Recomputed from triggerType on every read and has no backing field, so it is not serialized.
     */
    val trigger: RoutineTrigger get() = RoutineTrigger.from(triggerType)
    /**
     * Null without a cron; otherwise the label of the first preset whose cron matches exactly,
     * else the raw cron text itself.
     */
    val scheduleLabel: String? get() = scheduleCron?.let { c -> SchedulePreset.entries.firstOrNull { it.cron == c }?.label ?: c }
}
