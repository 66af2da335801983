package com.fenraro.app.feature.studio

import com.fenraro.app.core.config.KeyValueStore
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.feature.apps.HostedApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Finds, creates, and ensures a per-app builder agent exists; sends build prompts;
 * and sends the one-time app-context message when a user opens an existing app.
 *
 * Every write is guarded by a **generation epoch** per app key, bumped when the agent
 * is recreated: a resolution started before the bump does not persist its result.
 * Concurrent callers that pass a `CoroutineScope` for the same app coalesce into one
 * shared resolution that runs in that scope.
 */
class StudioAgentService(
    private val api: ApiClient,
    private val store: KeyValueStore,
    private val userId: String,
    private val appsDomain: () -> String,
) {
    /** Last resolved agent per app key. */
    private val cache = mutableMapOf<String, StudioAgentInfo>()

    /** Single-flight resolution per app key. */
    internal class InFlight(val job: Deferred<StudioAgentInfo?>, val creates: Boolean)
    internal val inFlight = mutableMapOf<String, InFlight>()

    /** Generation epoch per app key — bumped when a recreation invalidates storage;
     *  resolutions captured before a bump discard their writes. */
    private val epochs = mutableMapOf<String, Int>()

    /** Guards [inFlight]. */
    internal val lock = Mutex()

    private fun epoch(appId: String?) = epochs[appKey(appId)] ?: 0

    // ── Keys ────────────────────────────────────────────────────────────────
    private fun appKey(appId: String?) = appId ?: NEW_APP

    /**
     * Bindings are scoped per user, workspace and app, so one device store can hold many.
     */
    private fun storageKey(wid: String, appId: String?) =
        "n0:studioAgentBotId:$userId:$wid:${appKey(appId)}"

    private fun contextKey(wid: String, appId: String) = "n0:studioAppContextSent:$userId:$wid:$appId"

    /** Cached agent for an app — non-suspending. */
    fun cached(appId: String?): StudioAgentInfo? = cache[appKey(appId)]

    /**
     * Find (or create) the per-app builder agent and ensure a DM exists.
     *
     * With a [scope], concurrent callers for the same app join one shared resolution
     * that runs in that scope. Without one, the resolution runs directly in the caller.
     */
    suspend fun ensureAgent(
        workspaceId: String,
        workspaceSlug: String,
        app: HostedApp?,
        createIfMissing: Boolean = true,
        scope: CoroutineScope? = null,
    ): StudioAgentInfo? {
        val appId = app?.id
        val key = appKey(appId)
        cache[key]?.let { return it }
        // Without a scope there is no deduplication: parallel callers each resolve and may each
        // create an agent.
        if (scope == null) return resolve(workspaceId, workspaceSlug, app, createIfMissing, epoch(appId))

        return shared(workspaceId, workspaceSlug, app, createIfMissing, joinCompatible = true, scope)
    }

    /** Deduped/shared resolution. An active in-flight task is joined only while the
     *  caller is join-compatible; a "create if missing" caller whose joined task was
     *  resume-only and came back empty retries once as creator. */
    private suspend fun shared(
        workspaceId: String,
        workspaceSlug: String,
        app: HostedApp?,
        createIfMissing: Boolean,
        joinCompatible: Boolean,
        scope: CoroutineScope,
    ): StudioAgentInfo? {
        val key = appKey(app?.id)
        var compatible = joinCompatible
        while (true) {
            val entry = lock.withLock {
                val task = inFlight[key]
                // A task is joined only while still active; a finished entry awaiting removal is
                // replaced rather than reused, so its stale null or result is never handed to a
                // new caller.
                if (task != null && compatible && task.job.isActive) task
                else {
                    val e = epoch(app?.id)
                    val job = scope.async { resolve(workspaceId, workspaceSlug, app, createIfMissing, e) }
                    val created = InFlight(job, createIfMissing)
                    inFlight[key] = created
                    // The entry is removed in a separate coroutine because the completion handler
                    // cannot take the suspending lock.
                    created.job.invokeOnCompletion {
                        scope.launch(block = DropInFlightEntry(this, key, created))
                    }
                    created
                }
            }
            val result = entry.job.await()
            // A null result from a task that was started as resume-only is retried once by a
            // creating caller; loop ends because the retry starts its own task with creates =
            // true, whose result is always returned.
            if (result != null || !createIfMissing || entry.creates) return result
            compatible = true // resume-only came back empty; retry as creator
        }
    }

    /** Drop the app's stored agent and create a fresh one (recovery). Bumps the
     *  generation epoch so a resolution from the superseded generation cannot write
     *  storage or cache afterwards. */
    suspend fun recreateAgent(
        workspaceId: String,
        workspaceSlug: String,
        app: HostedApp?,
        scope: CoroutineScope? = null,
    ): StudioAgentInfo? {
        val key = appKey(app?.id)
        // The bump must come before clearing storage so any resolution already past its own reads
        // still fails its epoch check and cannot restore the dropped binding.
        epochs[key] = epoch(app?.id) + 1
        cache.remove(key)
        clearStored(workspaceId, app?.id)
        // Also drop the persisted "context already sent" marker so the new agent
        // gets the app context again.
        app?.let { store.putString(contextKey(workspaceId, it.id), null) }
        if (scope == null) return resolve(workspaceId, workspaceSlug, app, true, epoch(app?.id))
        // joinCompatible = false forces a fresh task even if one is in flight, since that task
        // captured the pre-bump epoch and will not persist anything.
        return shared(workspaceId, workspaceSlug, app, true, joinCompatible = false, scope)
    }

    /**
     * Resolve (validate a stored agent against the live server, or create one),
     * ensure the agent + DM exist, and send the one-time app-context message.
     * Storage and cache writes happen only if the [epoch] is still current.
     */
    private suspend fun resolve(
        workspaceId: String,
        workspaceSlug: String,
        app: HostedApp?,
        createIfMissing: Boolean,
        epoch: Int,
    ): StudioAgentInfo? {
        val appId = app?.id
        // Another caller completed a resolution while this one queued.
        cache[appKey(appId)]?.let { return it }
        val key = storageKey(workspaceId, appId)
        var agentId = store.getString(key)?.takeIf { it.isNotEmpty() }
        var botUserId = store.getString("$key:botUserId")?.takeIf { it.isNotEmpty() }

        // The bot handle (botAppId) is persisted alongside the agent id.
        var botAppId = store.getString("$key:botAppId")

        // Validate the stored agent against the live workspace bot list, keyed by id.
        // A failed request leaves the stored agent in place.
        if (agentId != null && botUserId != null) {
            val workspaceBots = try {
                api.request("GET", "/workspaces/$workspaceId/bots/workspace-bots/", StudioBotsResponse.serializer())
                    .workspaceBots
            } catch (e: ApiException) {
                null
            }
            val located = workspaceBots?.firstOrNull { it.id == agentId }
            when {
                located != null -> {
                    agentId = located.id
                    botUserId = located.botUserId ?: botUserId
                    // Fallback order for the handle: live value, then stored value, then the agent
                    // id itself.
                    botAppId = located.botAppId ?: botAppId ?: located.id
                }
                // A null list means the request failed, as opposed to an empty list, which falls
                // through to the clearing branch.
                workspaceBots == null -> {
                    // Lookup failed: keep the stored binding.
                    botAppId = botAppId ?: agentId
                }
                else -> {
                    // Not present in the live workspace list: clear the stale binding.
                    if (epoch(appId) == epoch) clearStored(workspaceId, appId)
                    agentId = null
                    botAppId = null
                }
            }
        } else {
            agentId = null
        }

        // Resume-only callers never create; a null here lets a creating caller in shared() retry.
        if (agentId == null && !createIfMissing) return null
        val agentName = agentName(app)
        if (agentId == null) {
            val bot = api.request(
                "POST",
                "/workspaces/$workspaceId/bots/workspace-bots/",
                StudioBot.serializer(),
                createBody(agentName, forApp = app != null, workspaceSlug = workspaceSlug),
            )
            // A response without `id` or `bot_user_id` fails instead of being persisted.
            agentId = bot.id ?: throw StudioAgentException(INCOMPLETE)
            botUserId = bot.botUserId ?: throw StudioAgentException(INCOMPLETE)
            botAppId = bot.botAppId ?: agentId
        }

        val dm = api.request(
            "POST",
            "/workspaces/$workspaceId/dms",
            DMChannel.serializer(),
            buildJsonObject { putJsonArray("user_ids") { add(JsonPrimitive(botUserId)) } },
        )
        val info = StudioAgentInfo(
            workspaceBotId = agentId,
            botUserId = botUserId!!,
            botAppId = botAppId!!,
            dmChannelId = dm.id,
            name = agentName,
        )
        // Generation check after the last network await: a superseded resolution
        // still returns its result but persists nothing.
        if (epoch(appId) != epoch) return info
        store.putString(key, agentId)
        store.putString("$key:botUserId", botUserId)
        store.putString("$key:botAppId", botAppId)
        cache[appKey(appId)] = info

        // The new-app agent gets no context briefing; it receives the build prompt instead.
        if (app == null) return info

        // One-time app context message, guarded by a persisted flag.
        sendContextIfNeeded(workspaceId, app, dm.id)
        return info
    }

    /** Posts [content] to the agent DM. */
    suspend fun sendMessage(content: String, dmChannelId: String) {
        api.send("POST", "/dms/$dmChannelId/messages", buildJsonObject { put("content", content) })
    }

    /**
     * Sends the one-time [HostedApp]-context briefing to the agent DM, once per
     * (workspace, app) — a persisted flag gates it. Failures are ignored.
     */
    private suspend fun sendContextIfNeeded(workspaceId: String, app: HostedApp, dmId: String) {
        val key = contextKey(workspaceId, app.id)
        // Only the exact value "1" counts as sent; a missing or other value resends.
        if (store.getString(key) == "1") return
        val briefing = appContextMessage(app, appsDomain())
        try {
            sendMessage(briefing, dmId)
        } catch (_: ApiException) {
            // The flag stays unset so the next resolution retries delivery.
            return // failed to deliver — leave the flag unset
        }
        try {
            store.putString(key, "1")
        } catch (_: ApiException) {
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────────
    private fun clearStored(wid: String, appId: String?) {
        // The three keys share one prefix; all three must be dropped together to avoid a partial
        // binding.
        val s = storageKey(wid, appId).also { store.putString(it, null) }
        store.putString("$s:botUserId", null)
        store.putString("$s:botAppId", null)
    }

    private fun createBody(name: String, forApp: Boolean, workspaceSlug: String) = buildJsonObject {
        put("name", name)
        put("description", if (forApp) "Dedicated build agent for \"$name\" — builds, deploys, and manages this app."
        else "AI-powered app builder for Studio — builds, deploys, and manages the full app lifecycle")
        put("sandbox_size_mb", 4096)
        put("llm_model", "")
        put("loop_profile", "coding")
        put("visibility", "private")
        put("system_prompt", studioAgentPrompt(workspaceSlug, appsDomain()))
        put("icon", "🏗️")
    }

    companion object {
        /** App-build prompt sent to a freshly created agent for a new app. */
        fun newAppMessage(name: String, prompt: String): String {
            val n = name.trim()
            val p = prompt.trim()
            // An empty or blank name sends only the trimmed prompt.
            if (n.isEmpty()) return p
            return "Build a new app called \"$n\".\n\n$p"
        }

        /** Briefing message for an existing app the agent is asked to work on. */
        fun appContextMessage(app: HostedApp, appsDomain: String): String {
            val appUrl = app.url.ifEmpty { "https://${app.subdomain}.$appsDomain" }
            return buildList {
                add("[APP CONTEXT] You are now working on an existing deployed app:")
                add("- **Name**: ${app.appTypeDisplay.ifEmpty { app.subdomain }}")
                add("- **App Type**: ${app.appType}")
                add("- **Subdomain**: ${app.subdomain}")
                add("- **URL**: $appUrl")
                add("- **Status**: ${app.status}")
                if (!app.imageName.isNullOrEmpty()) add("- **Image**: ${app.imageName}")
                if (!app.errorMessage.isNullOrEmpty()) add("- **Error**: ${app.errorMessage}")
                if (!app.accessLevel.isNullOrEmpty()) add("- **Access**: ${app.accessLevel}")
                add("")
                add(
                    "Start by finding this app's source repository in Gitea " +
                        "(use `gitea_list_repos` to search for repos matching \"${app.subdomain}\" " +
                        "or \"${app.appType}\"). Then clone it so you can work on the code. " +
                        "Check the app's current status with `workspace_admin_app_status`.",
                )
            }.joinToString("\n")
        }

        /**
         * Domain for `https://<subdomain>.<domain>`. Prefers deriving it from an app's
         * URL (the host with the app's subdomain stripped). Falls back to an `apps.`
         * subdomain of the server domain.
         */
        fun appsDomain(serverDomain: String, apps: List<HostedApp> = emptyList()): String {
            for (app in apps) {
                val host = app.url.toHttpUrlOrNull()?.host?.lowercase()
                    ?.takeIf { app.subdomain.isNotBlank() && it.startsWith(app.subdomain.lowercase() + ".") } ?: continue
                val base = host.removePrefix(app.subdomain.lowercase() + ".")
                // A base with no dot, such as "localhost", is rejected so a bare host is not used
                // as the domain.
                if ('.' in base) return base
            }
            val host = serverDomain.removePrefix("https://").removePrefix("http://").substringBefore('/').substringBefore(':').lowercase()
            // A leading "app." is replaced, so "app.example.com" gives "apps.example.com" and
            // "example.com" gives "apps.example.com".
            return "apps." + host.removePrefix("app.")
        }

        /** Human agent name for an app. */
        fun agentName(app: HostedApp?): String {
            if (app == null) return "App Builder"
            val type = app.appTypeDisplay.trim().ifEmpty {
                // Without a display type, the subdomain is title-cased word by word, e.g.
                // "my-shop" gives "My Shop", then "My Shop Builder".
                app.subdomain.split('-').joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }
            }
            return "$type Builder"
        }

        /** App key used when no app is selected (a new app). */
        const val NEW_APP = "__new__"

        private const val INCOMPLETE =
            "Build agent was created but the server response was incomplete. Please try again."
    }
}
