package com.fenraro.app.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Saves the topic and leaves edit mode when the save succeeded.
internal class SaveTopicAndClose(private val info: ChannelInfoModel, private val v: String, private val editingTopic: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
	/**
	 * A failed save leaves editingTopic non-null, so the editor stays open with the typed value
	 * kept.
	 */
	override suspend fun invoke(scope: CoroutineScope) { if (info.saveTopic(v)) editingTopic.value = null }
}
