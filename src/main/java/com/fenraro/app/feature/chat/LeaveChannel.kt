package com.fenraro.app.feature.chat

import kotlinx.coroutines.CoroutineScope

// Leaves the channel and notifies the caller only when leaving succeeded.
internal class LeaveChannel(private val info: ChannelInfoModel, private val onLeft: () -> Unit) : suspend (CoroutineScope) -> Unit {
	/**
	 * When leave returns false, onLeft is never called and the screen stays.
	 */
	override suspend fun invoke(scope: CoroutineScope) { if (info.leave()) onLeft() }
}
