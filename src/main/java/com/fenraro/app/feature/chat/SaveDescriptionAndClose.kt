package com.fenraro.app.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Saves the description and leaves edit mode when the save succeeded.
internal class SaveDescriptionAndClose(private val info: ChannelInfoModel, private val v: String, private val editingDescription: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
	/**
	 * When the save fails, editingDescription keeps its text and the description editor stays open
	 * for another try.
	 */
	override suspend fun invoke(scope: CoroutineScope) { if (info.saveDescription(v)) editingDescription.value = null }
}
