/*
 * STAND-IN: studio (build agents, deploy history, commits, previews, collaborators, auto-approved
 * tools, branding, log tokens, agent runs) and connectors (catalogue, connections by API key or
 * OAuth, workspace connections, agents' grants). Workspaces, members, bots and DMs are
 * WorkspaceRoutes' data; hosted apps and their roles are AppsRoutes'. Data in memory.
 */
package com.fenraro.stub

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MultipartReader
import okio.Buffer

class StudioStore {
    class Deploy(val id: String, val action: String, val imageTag: String, val by: String, val created: String)
    class Connector(val slug: String, val name: String, val category: String, val authType: String, val scope: String)
    class Connection(val id: String, val userId: String, val slug: String, val account: String)
    class Perm(val id: String, val botId: String, val connectionId: String, val grantedBy: String)

    val deploys = HashMap<String, MutableList<Deploy>>()
    /** app id → commits (sha, message), newest first. */
    val commits = HashMap<String, MutableList<Pair<String, String>>>()
    /** preview app id → production app id. */
    val previewOf = LinkedHashMap<String, String>()
    val collaborators = HashMap<String, List<String>>()
    val autoApprove = HashMap<String, List<String>>()
    /** (app id, kind) → JPEG bytes. */
    val branding = HashMap<Pair<String, String>, ByteArray>()
    /** log token → app id. */
    val logTokens = HashMap<String, String>()
    /** app id → runs (status, summary). */
    val runs = HashMap<String, MutableList<Pair<String, String>>>()

    val connectors = LinkedHashMap<String, Connector>()
    val connections = LinkedHashMap<String, Connection>()
    /** OAuth state → (user id, connector slug). */
    val oauthStates = HashMap<String, Pair<String, String>>()
    val perms = LinkedHashMap<String, Perm>()

    /** Seeds: a commit pushed to the app's repository, an agent run, a catalogue entry. */
    fun commit(appId: String, message: String) = commits.getOrPut(appId) { mutableListOf() }.add(0, UUID.randomUUID().toString().replace("-", "") to message)
    fun run(appId: String, status: String, summary: String) = runs.getOrPut(appId) { mutableListOf() }.add(status to summary)
    fun connector(slug: String, name: String, category: String, authType: String, scope: String = "personal") {
        connectors[slug] = Connector(slug, name, category, authType, scope)
    }
}

private val stores = WeakHashMap<StandInServer, StudioStore>()

val StandInServer.studioStore: StudioStore get() = synchronized(stores) { stores.getOrPut(this) { StudioStore() } }

fun StandInServer.studioRoutes() {
    val s = studioStore
    val apps = appsStore
    val d = workspaceData
    fun id() = UUID.randomUUID().toString()
    fun now() = java.time.Instant.ofEpochSecond(nowSeconds()).toString()
    fun strings(c: StandInServer.Call, key: String) =
        ((c.body as? JsonObject)?.get(key) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    fun appRole(wid: String, user: String?) = roleIn(wid, user)

    fun appJson(a: AppsStore.App) = buildJsonObject {
        put("id", a.id); put("app_type", a.type); put("app_type_display", a.display); put("subdomain", a.subdomain)
        put("status", a.status); put("url", "https://$domain/api/v1/hosted/${a.subdomain}/"); put("access_level", a.accessLevel)
        putJsonArray("collaborator_ids") { s.collaborators[a.id].orEmpty().forEach { add(JsonPrimitive(it)) } }
        putJsonArray("auto_approve_tools") { s.autoApprove[a.id].orEmpty().forEach { add(JsonPrimitive(it)) } }
        for (kind in listOf("icon", "cover")) if (s.branding.containsKey(a.id to kind)) {
            put("${kind}_url", "https://$domain/api/v1/workspaces/${a.workspaceId}/apps/${a.id}/branding/$kind")
        }
        s.previewOf[a.id]?.let { put("is_preview", true); put("preview_of", it); put("preview_label", a.subdomain) }
    }

    /** Runs [body] on app {id} of {wid}; an unknown id is another route's (definitions and the like). */
    fun withApp(c: StandInServer.Call, admin: Boolean = true, body: (AppsStore.App) -> StandInServer.Reply): StandInServer.Reply = synchronized(apps) {
        val (wid, appId) = c.groups
        val app = apps.apps[appId]?.takeIf { it.workspaceId == wid } ?: return pass
        val role = appRole(wid, c.userId)
        val manager = role == "owner" || role == "admin" || c.userId in s.collaborators[appId].orEmpty()
        if (role == null || admin && !manager) return error(403, "forbidden", "Not allowed.")
        synchronized(s) { body(app) }
    }
    fun deployJson(r: StudioStore.Deploy) = buildJsonObject {
        put("id", r.id); put("action", r.action); put("result", "success"); put("created", r.created)
        put("image_tag", r.imageTag); put("triggered_by_name", accounts[r.by]?.displayName); put("has_snapshot", true)
    }
    val base = "/workspaces/{wid}/apps/{id}"

    // ── Build agents: the workspace's bots (WorkspaceRoutes' data) ──
    route("GET", "/workspaces/{wid}/bots/workspace-bots") { c ->
        synchronized(d) {
            if (d.workspaces[c.groups[0]]?.roles?.containsKey(c.userId) != true) return@route error(403, "forbidden", "Not a member.")
            ok(buildJsonObject {
                putJsonArray("workspace_bots") {
                    d.bots.values.filter { it.ws == c.groups[0] && (it.visibility != "private" || it.creator == c.userId) }.forEach { b ->
                        add(buildJsonObject { put("id", b.id); put("bot_app_id", b.id); put("bot_user_id", b.userId); put("bot_name", b.name) })
                    }
                }
            })
        }
    }
    // A coding agent (Studio's) runs on the server's default model; other creations are WorkspaceRoutes'.
    route("POST", "/workspaces/{wid}/bots/workspace-bots") { c ->
        if (c.str("loop_profile") != "coding") return@route pass
        synchronized(d) {
            val ws = c.groups[0]
            val name = c.str("name")?.trim().orEmpty()
            when {
                d.workspaces[ws]?.roles?.containsKey(c.userId) != true -> error(403, "forbidden", "Not a member.")
                name.isEmpty() || c.str("system_prompt").isNullOrBlank() -> error(400, "invalid", "name and system_prompt are required.")
                else -> {
                    val bot = WorkspaceData.Bot(id(), ws, id(), name, c.str("llm_model").orEmpty(), c.str("visibility") ?: "public", c.userId!!)
                    d.bots[bot.id] = bot
                    ok(buildJsonObject { put("id", bot.id); put("bot_app_id", bot.id); put("bot_user_id", bot.userId); put("bot_name", bot.name) })
                }
            }
        }
    }

    // ── One app: read, auto-approved tools ──
    route("GET", "$base/") { c -> withApp(c, admin = false) { ok(appJson(it)) } }
    route("PATCH", "$base/") { c ->
        withApp(c) { a ->
            val tools = strings(c, "auto_approve_tools") ?: return@withApp error(400, "invalid", "auto_approve_tools is required.")
            s.autoApprove[a.id] = tools
            ok(appJson(a))
        }
    }

    // ── Deploys: history, redeploy / roll back (recorded here, carried out by AppsRoutes), commits, previews ──
    route("GET", "$base/deploy-history") { c ->
        withApp(c, admin = false) { a -> ok(JsonArray(s.deploys[a.id].orEmpty().reversed().map { deployJson(it) })) }
    }
    route("POST", "$base/redeploy") { c ->
        withApp(c) { a ->
            val history = s.deploys.getOrPut(a.id) { mutableListOf() }
            val target = c.str("record_id")?.let { rid -> history.firstOrNull { it.id == rid } ?: return@withApp error(404, "not_found", "No such deploy.") }
            val tag = target?.imageTag ?: c.str("image_tag") ?: s.commits[a.id]?.firstOrNull()?.first?.take(7) ?: "build-${history.size + 1}"
            history += StudioStore.Deploy(id(), if (target != null) "rollback" else "redeploy", tag, c.userId!!, now())
            pass
        }
    }
    route("GET", "$base/repo/commits") { c ->
        withApp(c, admin = false) { a ->
            val limit = c.query["limit"]?.toIntOrNull() ?: 10
            ok(buildJsonObject {
                put("repo", "${synchronized(d) { d.workspaces[a.workspaceId]?.slug } ?: a.workspaceId}/${a.subdomain}")
                putJsonArray("commits") {
                    s.commits[a.id].orEmpty().take(limit).forEach { (sha, msg) -> add(buildJsonObject { put("sha", sha); put("message", msg) }) }
                }
            })
        }
    }
    route("GET", "$base/previews") { c ->
        withApp(c, admin = false) { a ->
            ok(JsonArray(s.previewOf.filterValues { it == a.id }.keys.mapNotNull { apps.apps[it] }.map { appJson(it) }))
        }
    }
    route("POST", "$base/previews") { c ->
        // A preview build of the app (what the build agent pushes to a branch).
        withApp(c) { a ->
            val label = c.str("label")?.takeIf { it.matches(Regex("[a-z0-9-]+")) } ?: return@withApp error(400, "invalid", "label is required.")
            val p = AppsStore.App(id(), a.workspaceId, a.type, a.display, "${a.subdomain}-$label")
            apps.apps[p.id] = p
            s.previewOf[p.id] = a.id
            ok(appJson(p))
        }
    }
    route("POST", "$base/promote") { c ->
        withApp(c) { p ->
            val prod = s.previewOf.remove(p.id)?.let { apps.apps[it] } ?: return@withApp error(400, "not_a_preview", "This app is not a preview.")
            apps.apps.remove(p.id)
            s.deploys.getOrPut(prod.id) { mutableListOf() } += StudioStore.Deploy(id(), "promote", p.subdomain, c.userId!!, now())
            ok(appJson(prod))
        }
    }

    // ── Collaborators ──
    route("GET", "$base/collaborators") { c ->
        withApp(c, admin = false) { a ->
            ok(buildJsonObject {
                putJsonArray("collaborators") {
                    s.collaborators[a.id].orEmpty().forEach { u ->
                        add(buildJsonObject { put("id", u); put("email", accounts[u]?.email); put("display_name", accounts[u]?.displayName) })
                    }
                }
            })
        }
    }
    route("PUT", "$base/collaborators") { c ->
        withApp(c) { a ->
            val ids = strings(c, "user_ids") ?: return@withApp error(400, "invalid", "user_ids is required.")
            if (ids.any { appRole(a.workspaceId, it) == null }) return@withApp error(400, "invalid_user", "Collaborators must be workspace members.")
            s.collaborators[a.id] = ids.distinct()
            ok(buildJsonObject {
                putJsonArray("collaborators") {
                    ids.distinct().forEach { u -> add(buildJsonObject { put("id", u); put("email", accounts[u]?.email); put("display_name", accounts[u]?.displayName) }) }
                }
            })
        }
    }

    // ── Branding: multipart upload (kind, file) or {kind, remove:"true"}; the image is served back ──
    route("POST", "$base/branding") { c ->
        withApp(c) { a ->
            val type = c.raw.getHeader("Content-Type").orEmpty()
            if (type.startsWith("multipart/")) {
                var kind: String? = null
                var file: ByteArray? = null
                MultipartReader(Buffer().write(c.bytes), type.substringAfter("boundary=")).use { r ->
                    while (true) {
                        val part = r.nextPart() ?: break
                        val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                        if (name == "kind") kind = part.body.readUtf8() else if (name == "file") file = part.body.readByteArray()
                    }
                }
                if (kind !in setOf("icon", "cover") || file == null || file!!.isEmpty()) return@withApp error(400, "invalid", "kind and file are required.")
                s.branding[a.id to kind!!] = file!!
            } else {
                val kind = c.str("kind")
                if (kind !in setOf("icon", "cover") || c.str("remove") != "true") return@withApp error(400, "invalid", "Nothing to change.")
                s.branding.remove(a.id to kind!!)
            }
            ok(appJson(a))
        }
    }
    route("GET", "$base/branding/{kind}") { c ->
        withApp(c, admin = false) { a ->
            s.branding[a.id to c.groups[2]]?.let { StandInServer.Reply(200, null, mapOf("Content-Type" to "image/jpeg"), it) }
                ?: error(404, "not_found", "No image.")
        }
    }

    // ── Log stream: a token for curl, and the stream it opens ──
    route("POST", "$base/log-token") { c ->
        withApp(c) { a ->
            val hours = ((c.body as? JsonObject)?.get("hours") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 1
            val token = id()
            s.logTokens[token] = a.id
            val url = "https://$domain/api/v1/apps/log-stream?token=$token"
            ok(buildJsonObject { put("token", token); put("expires_in", hours * 3600); put("stream_url", url); put("curl", "curl -N '$url'") })
        }
    }
    route("GET", "/apps/log-stream", authenticated = false) { c ->
        synchronized(apps) {
            val app = s.logTokens[c.query["token"]]?.let { apps.apps[it] } ?: return@route error(401, "unauthorized", "Invalid log token.")
            ok(buildJsonObject { put("logs", app.logs.joinToString("\n")) })
        }
    }

    route("GET", "$base/agent-runs") { c ->
        withApp(c, admin = false) { a ->
            ok(buildJsonObject {
                putJsonArray("agent_runs") {
                    s.runs[a.id].orEmpty().forEachIndexed { i, (status, summary) ->
                        add(buildJsonObject { put("id", "${a.id}-$i"); put("status", status); put("summary", summary) })
                    }
                }
            })
        }
    }

    // ── Connectors ──
    fun connJson(x: StudioStore.Connection) = buildJsonObject {
        val def = s.connectors[x.slug]
        put("id", x.id); put("connector_slug", x.slug); put("connector_name", def?.name); put("status", "active")
        put("external_account_name", x.account)
    }
    fun connect(user: String, slug: String, account: String): StudioStore.Connection {
        s.connections.values.removeIf { it.userId == user && it.slug == slug }
        return StudioStore.Connection(id(), user, slug, account).also { s.connections[it.id] = it }
    }
    route("GET", "/connectors") { _ ->
        synchronized(s) {
            ok(JsonArray(s.connectors.values.mapIndexed { i, x ->
                buildJsonObject {
                    put("id", x.slug); put("slug", x.slug); put("name", x.name); put("category", x.category)
                    put("auth_type", x.authType); put("connection_scope", x.scope); put("sort_order", i)
                }
            }))
        }
    }
    route("GET", "/connectors/connections") { c ->
        // Connections made in a conversation's agent tools are the agent routes' (AgentRoutes).
        synchronized(s) { s.connections.values.filter { it.userId == c.userId }.takeIf { it.isNotEmpty() }?.let { mine -> ok(JsonArray(mine.map { connJson(it) })) } } ?: pass
    }
    route("POST", "/connectors/{slug}/connect") { c ->
        synchronized(s) {
            val def = s.connectors[c.groups[0]] ?: return@route error(404, "not_found", "No such connector.")
            if (def.authType == "oauth2") {
                val state = id()
                s.oauthStates[state] = c.userId!! to def.slug
                return@route ok(buildJsonObject { put("url", "https://$domain/api/v1/connectors/oauth/authorize?state=$state"); put("state", state) })
            }
            val key = c.str("api_key")?.trim().orEmpty()
            if (key.length < 8) return@route error(400, "invalid_key", "That API key is not valid.")
            ok(connJson(connect(c.userId!!, def.slug, "key …${key.takeLast(4)}")))
        }
    }
    // The provider's sign-in page: approving it completes the connection.
    route("GET", "/connectors/oauth/authorize", authenticated = false) { c ->
        synchronized(s) {
            // Unlike an OAuth 2.0 authorization endpoint, this one asks for no consent and sends
            // no redirect carrying a code: it links the connection at once and answers with JSON.
            val (user, slug) = s.oauthStates.remove(c.query["state"]) ?: return@route error(400, "invalid_state", "This sign-in link has expired.")
            connect(user, slug, accounts[user]?.email ?: user)
            ok(buildJsonObject { put("connected", slug) })
        }
    }
    route("DELETE", "/connectors/connections/{id}") { c ->
        synchronized(s) {
            val x = s.connections[c.groups[0]]?.takeIf { it.userId == c.userId } ?: return@route error(404, "not_found", "No such connection.")
            s.connections.remove(x.id)
            s.perms.values.removeIf { it.connectionId == x.id }
            ok()
        }
    }
    // Workspace-scoped connections made by the workspace's members.
    route("GET", "/workspaces/{wid}/connectors") { c ->
        val members = synchronized(d) { d.workspaces[c.groups[0]]?.roles?.keys?.toSet() } ?: return@route error(404, "not_found", "No such workspace.")
        if (c.userId !in members) return@route error(403, "forbidden", "Not a member.")
        synchronized(s) {
            val shared = s.connections.values.filter { it.userId in members && s.connectors[it.slug]?.scope == "workspace" }
            // Connections made in a conversation's agent tools are the agent routes' (AgentRoutes).
            if (shared.isEmpty()) pass else ok(buildJsonObject { put("connections", JsonArray(shared.map { connJson(it) })) })
        }
    }
    /** The bot {bot} when the caller may manage its grants (its creator or a workspace admin). */
    fun manageable(c: StandInServer.Call): WorkspaceData.Bot? = synchronized(d) {
        val bot = d.bots[c.groups[0]] ?: return null
        val role = d.workspaces[bot.ws]?.roles?.get(c.userId)
        bot.takeIf { it.creator == c.userId || role == "owner" || role == "admin" }
    }
    fun permJson(p: StudioStore.Perm) = buildJsonObject {
        val x = s.connections[p.connectionId]
        put("id", p.id); put("connection_id", p.connectionId); put("connector_slug", x?.slug)
        put("connector_name", x?.let { s.connectors[it.slug]?.name }); put("granted_by_name", accounts[p.grantedBy]?.displayName)
    }
    route("GET", "/bots/{bot}/connectors") { c ->
        val bot = manageable(c) ?: return@route error(404, "not_found", "No such agent.")
        synchronized(s) { s.perms.values.filter { it.botId == bot.id }.takeIf { it.isNotEmpty() }?.let { ok(JsonArray(it.map { p -> permJson(p) })) } } ?: pass
    }
    route("POST", "/bots/{bot}/connectors") { c ->
        val bot = manageable(c) ?: return@route error(404, "not_found", "No such agent.")
        val members = synchronized(d) { d.workspaces[bot.ws]?.roles?.keys?.toSet().orEmpty() }
        synchronized(s) {
            val x = s.connections[c.str("connection_id")] ?: return@route pass
            if (x.userId != c.userId && !(x.userId in members && s.connectors[x.slug]?.scope == "workspace")) {
                return@route error(400, "invalid_connection", "You can't share that connection.")
            }
            if (s.perms.values.any { it.botId == bot.id && it.connectionId == x.id }) return@route error(400, "already_granted", "The agent already has this connector.")
            val p = StudioStore.Perm(id(), bot.id, x.id, c.userId!!)
            s.perms[p.id] = p
            ok(permJson(p))
        }
    }
    route("DELETE", "/bots/{bot}/connectors/{perm}") { c ->
        val bot = manageable(c) ?: return@route error(404, "not_found", "No such agent.")
        synchronized(s) {
            if (s.perms[c.groups[1]]?.botId != bot.id) return@route pass
            s.perms.remove(c.groups[1])
            ok()
        }
    }
}
