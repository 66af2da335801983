/*
 * Holds the create-agent form's state and the request body used to create a workspace bot. The
 * chosen providerId is looked up in the provider list through provider, and that provider's models
 * feed the model choice. canCreate decides whether the submit button is enabled.
 * CreateWorkspaceBotRequest is a kotlinx.serialization body, and its SerialName annotations give
 * several fields snake_case names on the wire.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The "Create agent" form. */
data class CreateAgentState(
    val name: String = "",
    val description: String = "",
    val profile: AgentProfile = AgentProfile.CHAT,
    val providers: List<ProviderOption> = emptyList(),
    val providerId: String = SERVER_PROVIDER,
    val model: String = "",
    val sandboxMb: Int = 512,
    val isLoadingModels: Boolean = false,
    val isCreating: Boolean = false,
    val errorMessage: String? = null,
    /** The new agent's user id once it is created. */
    val botUserId: String? = null,
) {
    /**
     * Null while providers is empty or when no option has this id, for example before models load;
     * the screen then offers no model chips.
     */
    val provider: ProviderOption? get() = providers.firstOrNull { it.id == providerId }

    /**
     * Also false while models load or a create is in flight, so a second tap cannot submit twice.
     */
    val canCreate: Boolean get() = name.isNotBlank() && model.isNotBlank() && !isCreating && !isLoadingModels
}

/** `POST /workspaces/{ws}/bots/workspace-bots/`. */
@Serializable
data class CreateWorkspaceBotRequest(
    val name: String,
    val description: String,
    @SerialName("sandbox_ram_mb") val sandboxRamMb: Int? = null,
    val model: String,
    @SerialName("connection_id") val connectionId: String? = null,
    @SerialName("bot_wire_mode") val botWireMode: String,
    val kind: String,
)
