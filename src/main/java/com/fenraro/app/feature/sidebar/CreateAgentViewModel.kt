/*
 * Drives the create-agent form by keeping one immutable CreateAgentState in a StateFlow that each
 * setter replaces with a copy. fetchModels runs three source fetches in parallel, each of which
 * falls back to an empty list on failure. It then builds the provider options and re-picks the
 * provider and its default model. createAgent reads a single snapshot of the state, posts it, runs
 * onCreated and records either botUserId or an error message. loadModels and create are
 * fire-and-forget wrappers on viewModelScope.
 */
package com.fenraro.app.feature.sidebar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Provider value used for the Server LLM tier.
 */
const val SERVER_PROVIDER = "__server__"

/**
 * "Create agent" screen. Random default name, description, profile, provider
 * (Server, a shared Workspace key, or a personal connector) + model, and sandbox size.
 * Create POSTs /workspaces/{ws}/bots/workspace-bots/ with kind='private' and
 * bot_wire_mode from profile.
 */
class CreateAgentViewModel(
    internal val api: ApiClient,
    internal val workspaceId: String,
    private val random: Random = Random.Default,
    /** Invoked after a bot has been created. */
    private val onCreated: suspend () -> Unit = NoOpOnCreated(),
) : ViewModel() {

    private val _state = MutableStateFlow(CreateAgentState(name = sillyName(random)))
    val state: StateFlow<CreateAgentState> = _state.asStateFlow()

    /**
     * Only a name edit clears errorMessage; the other setters leave an earlier error in place.
     */
    fun setName(v: String) = _state.update { it.copy(name = v, errorMessage = null) }
    fun randomName() = _state.update { it.copy(name = sillyName(random)) }
    fun setDescription(v: String) = _state.update { it.copy(description = v) }
    fun setProfile(p: AgentProfile) = _state.update { it.copy(profile = p) }
    fun setModel(m: String) = _state.update { it.copy(model = m) }
    fun setSandbox(mb: Int) = _state.update { it.copy(sandboxMb = mb) }

    /** Selecting a provider snaps the model to that provider's default. */
    fun setProvider(id: String) = _state.update { s ->
        val p = s.providers.firstOrNull { it.id == id } ?: return@update s
        // Reached only for an id present in the loaded providers; it always overwrites any model
        // the user picked before.
        s.copy(providerId = id, model = defaultModel(p))
    }

    /** Fetch all model sources concurrently and build the provider list. */
    fun loadModels(): Job = viewModelScope.launch { fetchModels() }

    suspend fun fetchModels() {
        _state.update { it.copy(isLoadingModels = true) }
        // coroutineScope waits for all three fetches, and each catches its own failure, so a
        // failing source yields an empty list instead of cancelling the others.
        val (serverModels, wsProviders, connectors) = coroutineScope {
            val serverModelsAsync = async(block = FetchModelNames(this@CreateAgentViewModel))
            val wsProvidersAsync = async(block = FetchWorkspaceProviders(this@CreateAgentViewModel))
            val connectorsAsync = async(block = FetchPersonalProviders(this@CreateAgentViewModel))
            // All three requests are already running before the first await, so awaiting them in
            // turn does not serialize them.
            Triple(serverModelsAsync.await(), wsProvidersAsync.await(), connectorsAsync.await())
        }
        val providers = buildList {
            // Server is always added first, so the list is never empty, even when serverModels is
            // empty.
            add(ProviderOption("__server__", "Server", serverModels))
            // Workspace providers without a key or without models are skipped; a blank name falls
            // back to the slug as the label.
            for (w in wsProviders.filter { it.hasKey && it.models.isNotEmpty() }) {
                add(ProviderOption(w.slug, w.name.ifBlank { w.slug }, w.models))
            }
            for (c in connectors.filter { it.models.isNotEmpty() }) {
                // trim drops the leading space when iconEmoji is empty, so "" and "Work" give
                // "Work"; connectionId is carried for createAgent.
                add(ProviderOption(c.connectorSlug, "${c.iconEmoji} ${c.name}".trim(), c.models, c.connectionId))
            }
        }
        // Keeps the earlier provider if it is still offered, otherwise Server at index 0, so
        // first() cannot throw; the model is reset to the default either way.
        _state.update { s ->
            val selected = providers.firstOrNull { it.id == s.providerId } ?: providers.first()
            s.copy(providers = providers, providerId = selected.id, model = defaultModel(selected), isLoadingModels = false)
        }
    }

    /** Launches [createAgent]. */
    fun create(): Job = viewModelScope.launch { createAgent() }

    /** POST create-agent. Returns the new bot's user id on success, null + message on failure. */
    suspend fun createAgent(): String? {
        // Edits made after this snapshot are not sent.
        val s = _state.value
        // Returns null without setting an error message.
        if (!s.canCreate) return null
        _state.update { it.copy(isCreating = true, errorMessage = null) }
        return try {
            // A sandbox size of 0 or below, and a missing or blank connectionId, are sent as null.
            val body = CreateWorkspaceBotRequest(
                name = s.name.trim(),
                description = s.description.trim(),
                sandboxRamMb = s.sandboxMb.takeIf { it > 0 },
                model = s.model,
                connectionId = s.provider?.connectionId?.takeIf { it.isNotBlank() },
                botWireMode = s.profile.wire,
                kind = "private",
            )
            val bot = api.request(
                "POST",
                "/workspaces/$workspaceId/bots/workspace-bots/",
                WorkspaceBot.serializer(),
                nzeroJson.encodeToJsonElement(CreateWorkspaceBotRequest.serializer(), body),
            )
            // A failing onCreated is swallowed, so the created bot is still recorded and returned.
            runCatching { onCreated() }
            _state.update { it.copy(isCreating = false, botUserId = bot.botUserId) }
            bot.botUserId
        } catch (e: ApiException) {
            // Only ApiException is caught here; it clears isCreating and shows e.userMessage.
            _state.update { it.copy(isCreating = false, errorMessage = e.userMessage) }
            null
        }
    }

    /**
     * defaultModel returns "qwen3.6" for an empty Server list, while other providers never arrive
     * empty because fetchModels filters them.
     */
    companion object {
        /** 128 MB … 16 GB sandbox sizes with their labels. */
        val SANDBOX_OPTIONS = listOf(
            128 to "128 MB — Lightweight",
            512 to "512 MB — Standard",
            2048 to "2 GB — Large",
            4096 to "4 GB — XL",
            8192 to "8 GB — XXL",
            16384 to "16 GB — Max",
        )

        private val ADJECTIVES = listOf(
            "Cosmic", "Fuzzy", "Turbo", "Neon", "Quantum", "Mystic", "Pixel", "Groovy", "Zippy", "Snappy",
            "Sparkly", "Breezy", "Bubbly", "Sassy", "Fluffy", "Jazzy", "Quirky", "Witty", "Peppy", "Jolly",
            "Mighty", "Nimble", "Plucky", "Swift", "Clever", "Dapper", "Funky", "Lucky",
        )
        private val NOUNS = listOf(
            "Penguin", "Walrus", "Otter", "Panda", "Parrot", "Badger", "Falcon", "Dolphin", "Gecko", "Llama",
            "Moose", "Narwhal", "Owl", "Fox", "Raven", "Sloth", "Toucan", "Wombat", "Puffin", "Ferret",
            "Koala", "Lemur", "Mango", "Pickle", "Waffle", "Noodle", "Biscuit", "Dumpling", "Muffin", "Nugget",
            "Pancake", "Taco",
        )

        /**
         * Picks from 28 adjectives and 32 nouns (896 names), for example "Cosmic Penguin"; a
         * seeded Random repeats the same name.
         */
        fun sillyName(random: Random = Random.Default): String =
            "${ADJECTIVES.random(random)} ${NOUNS.random(random)}"

        /** Server: prefer `qwen3.6`, then `qwen3.5`, then the first. Others: the first model. */
        fun defaultModel(p: ProviderOption): String = when (p.id) {
            "__server__" -> when {
                "qwen3.6" in p.models -> "qwen3.6"
                "qwen3.5" in p.models -> "qwen3.5"
                else -> p.models.firstOrNull() ?: "qwen3.6"
            }
            else -> p.models.firstOrNull() ?: ""
        }

        /**
         * The factory leaves random at its default.
         */
        fun factory(
            api: ApiClient,
            workspaceId: String,
            onCreated: suspend () -> Unit,
        ): ViewModelProvider.Factory = CreateAgentViewModelFactory(api, workspaceId, onCreated)
    }
}
