/*
 * Suspending action that sends the channel form's name, description and privacy flag to the view
 * model, then closes the form and opens the new channel. Failures are written back into the shared
 * form state instead of being thrown to the caller, except for exceptions other than ApiException.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.CoroutineScope

internal class CreateChannelFromForm(
    private val env: SidebarEnv,
    private val onClose: () -> Unit,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val isPrivate: MutableState<Boolean>,
    private val rejectedNames: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val creating: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            val channel =
                env.vm.createChannel(
                    workspaceId = env.workspace.id,
                    name = name.value,
                    description = description.value,
                    isPrivate = isPrivate.value,
                )
            // The form closes only after createChannel returns, and before navigation. A thrown
            // exception skips both steps.
            onClose()
            // Privacy comes from the form state, not from the returned channel.
            env.open(
                ConversationRef(
                    channel.id,
                    channel.name,
                    false,
                    isPrivate.value,
                ),
            )
        } catch (e: ApiException) {
            // A taken name is remembered rather than reported as an error.
            if (e.isChannelNameTakenError()) {
                // A set union, so submitting the same name again adds no duplicate. The name is
                // normalized before it is stored.
                rejectedNames.value = rejectedNames.value + normalizeChannelName(name.value)
            } else {
                error.value = e.userMessage
            }
        } finally {
            // Runs on success, on a caught error and on any other exception, so the creating flag
            // is cleared however the call ends.
            creating.value = false
        }
    }
}
