/*
 * STAND-IN: hosted apps of a workspace (install, operate, logs, secrets, access, public routes,
 * definitions), the short-lived tokens that open an app, and the app page itself. Data in memory;
 * workspace members and roles are WorkspaceRoutes'.
 */
package com.fenraro.stub

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The apps area's data on one stand-in server. */
class AppsStore {
    /** workspace id → definitions by slug. */
    val definitions = LinkedHashMap<String, LinkedHashMap<String, Definition>>()
    val apps = LinkedHashMap<String, App>()
    /** iframe token → (user id, host). */
    val appTokens = HashMap<String, Pair<String, String>>()

    class Definition(val slug: String, val name: String, val description: String, val services: Map<String, List<Pair<String, Boolean>>>)

    class App(val id: String, val workspaceId: String, val type: String, val display: String, val subdomain: String) {
        var status = "running"
        var accessLevel = "workspace"
        var allowed = listOf<String>()
        var paths = listOf<String>()
        val secrets = LinkedHashMap<String, LinkedHashMap<String, String>>()
        val logs = ArrayList<String>()
    }

    /** Adds a definition to workspace [wid]'s catalog (a test's seed). */
    fun definition(wid: String, slug: String, name: String, services: Map<String, List<Pair<String, Boolean>>> = emptyMap()) {
        definitions.getOrPut(wid) { LinkedHashMap() }[slug] = Definition(slug, name, "$name app", services)
    }
}

private val stores = WeakHashMap<StandInServer, AppsStore>()

val StandInServer.appsStore: AppsStore get() = synchronized(stores) { stores.getOrPut(this) { AppsStore() } }

/** An installed, running app of [wid] (a test's seed). */
fun StandInServer.addApp(wid: String, subdomain: String, type: String): String = synchronized(appsStore) {
    AppsStore.App(UUID.randomUUID().toString(), wid, type, type.replaceFirstChar { it.uppercase() }, subdomain).also { appsStore.apps[it.id] = it }.id
}

private val SUBDOMAIN = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

fun StandInServer.appsRoutes() {
    val s = appsStore
    fun role(c: StandInServer.Call, wid: String) = roleIn(wid, c.userId)
    fun isAdmin(c: StandInServer.Call, wid: String) = role(c, wid) == "owner" || role(c, wid) == "admin"
    fun strings(c: StandInServer.Call, key: String) =
        ((c.body as? JsonObject)?.get(key) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    fun appJson(a: AppsStore.App) = buildJsonObject {
        put("id", a.id)
        put("app_type", a.type)
        put("app_type_display", a.display)
        put("subdomain", a.subdomain)
        put("status", a.status)
        put("url", "https://$domain/api/v1/hosted/${a.subdomain}/")
        put("access_level", a.accessLevel)
        putJsonArray("allowed_user_ids") { a.allowed.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("public_paths") { a.paths.forEach { add(JsonPrimitive(it)) } }
        // A studio preview of another app is listed as such.
        synchronized(studioStore) { studioStore.previewOf[a.id] }?.let { put("is_preview", true); put("preview_of", it) }
    }

    /** Tells every member of the app's workspace that its list changed. */
    fun announce(event: String, a: AppsStore.App) {
        val payload = buildJsonObject { put("workspace_id", a.workspaceId); put("app_id", a.id); put("status", a.status) }
        membersOf(a.workspaceId).forEach { pushToUser(it, event, payload) }
    }

    /** Runs [body] on app {id} of workspace {wid} when the caller administers it. */
    fun withApp(c: StandInServer.Call, admin: Boolean = true, body: (AppsStore.App) -> StandInServer.Reply): StandInServer.Reply = synchronized(s) {
        val (wid, id) = c.groups
        val app = s.apps[id]?.takeIf { it.workspaceId == wid } ?: return error(404, "not_found", "No such app.")
        if (if (admin) !isAdmin(c, wid) else role(c, wid) == null) return error(403, "forbidden", "Not allowed.")
        body(app)
    }

    route("GET", "/workspaces/{wid}/apps/") { c ->
        val wid = c.groups[0]
        synchronized(s) {
            if (role(c, wid) == null) return@route error(403, "forbidden", "Not a member.")
            ok(JsonArray(s.apps.values.filter { it.workspaceId == wid }.map { appJson(it) }))
        }
    }

    route("GET", "/workspaces/{wid}/apps/definitions/") { c ->
        val wid = c.groups[0]
        synchronized(s) {
            if (role(c, wid) == null) return@route error(403, "forbidden", "Not a member.")
            ok(JsonArray(s.definitions[wid].orEmpty().values.map { d ->
                buildJsonObject { put("slug", d.slug); put("name", d.name); put("description", d.description) }
            }))
        }
    }

    route("POST", "/workspaces/{wid}/apps/definitions/") { c ->
        val wid = c.groups[0]
        val repo = c.str("repo_url")?.trim()?.trimEnd('/').orEmpty()
        val slug = repo.substringAfterLast('/').removeSuffix(".git").lowercase()
        synchronized(s) {
            if (!isAdmin(c, wid)) return@route error(403, "forbidden", "Not allowed.")
            if (!SUBDOMAIN.matches(slug)) return@route error(400, "invalid_repo", "Enter a repository as owner/name.")
            val name = slug.replaceFirstChar { it.uppercase() }
            val created = s.definitions[wid]?.containsKey(slug) != true
            s.definition(wid, slug, name)
            ok(buildJsonObject { put("slug", slug); put("name", name); put("created", created) })
        }
    }

    route("DELETE", "/workspaces/{wid}/apps/definitions/{slug}/") { c ->
        val (wid, slug) = c.groups
        synchronized(s) {
            if (!isAdmin(c, wid)) return@route error(403, "forbidden", "Not allowed.")
            s.definitions[wid]?.remove(java.net.URLDecoder.decode(slug, "UTF-8")) ?: return@route error(404, "not_found", "No such definition.")
            ok()
        }
    }

    route("POST", "/workspaces/{wid}/apps/") { c ->
        val wid = c.groups[0]
        val type = c.str("app_type").orEmpty()
        val sub = c.str("subdomain").orEmpty()
        val app = synchronized(s) {
            if (!isAdmin(c, wid)) return@route error(403, "forbidden", "Not allowed.")
            val def = s.definitions[wid]?.get(type) ?: return@route error(400, "unknown_type", "Unknown app type.")
            if (!SUBDOMAIN.matches(sub)) return@route error(400, "invalid_subdomain", "Invalid subdomain.")
            if (s.apps.values.any { it.subdomain == sub }) return@route error(400, "subdomain_taken", "The subdomain \"$sub\" is already taken.")
            AppsStore.App(UUID.randomUUID().toString(), wid, type, def.name, sub).also {
                it.logs += "INFO installed $type at $sub"
                s.apps[it.id] = it
            }
        }
        announce("app.installed", app)
        ok(appJson(app))
    }

    route("DELETE", "/workspaces/{wid}/apps/{id}/") { c ->
        withApp(c) { a -> s.apps.remove(a.id); a.status = "destroyed"; announce("app.uninstalled", a); ok() }
    }

    for (action in listOf("start", "stop", "redeploy")) {
        route("POST", "/workspaces/{wid}/apps/{id}/$action") { c ->
            withApp(c) { a ->
                if (action == "start" && a.status == "running") return@withApp error(400, "already_running", "The app is already running.")
                a.status = if (action == "stop") "stopped" else "running"
                a.logs += "INFO $action requested by ${c.userId}"
                if (action == "stop") a.logs += "WARN app stopped"
                announce("app.status_changed", a)
                ok(appJson(a))
            }
        }
    }

    route("GET", "/workspaces/{wid}/apps/{id}/logs") { c ->
        withApp(c) { a ->
            val tail = c.query["tail"]?.toIntOrNull()?.coerceAtLeast(0) ?: 200
            ok(buildJsonObject { put("logs", a.logs.takeLast(tail).joinToString("\n")) })
        }
    }

    route("GET", "/workspaces/{wid}/apps/{id}/secrets") { c ->
        withApp(c) { a ->
            val services = s.definitions[a.workspaceId]?.get(a.type)?.services.orEmpty()
            ok(buildJsonObject {
                put("app_type", a.type)
                put("can_manage", true)
                putJsonObject("services") {
                    services.forEach { (svc, fields) ->
                        put(svc, buildJsonArray {
                            fields.forEach { (key, gen) ->
                                add(buildJsonObject { put("key", key); put("generate", gen); put("is_set", a.secrets[svc]?.containsKey(key) == true) })
                            }
                        })
                    }
                }
            })
        }
    }

    route("PUT", "/workspaces/{wid}/apps/{id}/secrets") { c ->
        withApp(c) { a ->
            val services = (c.body as? JsonObject)?.get("services") as? JsonObject ?: return@withApp error(400, "invalid", "services is required.")
            var saved = 0
            services.forEach { (svc, vars) ->
                (vars as? JsonObject)?.forEach { (k, v) ->
                    a.secrets.getOrPut(svc) { LinkedHashMap() }[k] = (v as JsonPrimitive).content
                    saved++
                }
            }
            ok(buildJsonObject { put("saved", saved); put("message", "Saved $saved secrets.") })
        }
    }

    route("GET", "/workspaces/{wid}/apps/{id}/access") { c ->
        withApp(c) { a ->
            ok(buildJsonObject {
                put("access_level", a.accessLevel)
                putJsonArray("allowed_user_ids") { a.allowed.forEach { add(JsonPrimitive(it)) } }
            })
        }
    }

    route("PUT", "/workspaces/{wid}/apps/{id}/access") { c ->
        withApp(c) { a ->
            val level = c.str("access_level")
            if (level !in listOf("workspace", "admin", "public", "restricted")) return@withApp error(400, "invalid_level", "Unknown access level.")
            val allowed = strings(c, "allowed_user_ids").orEmpty()
            if (allowed.any { it !in membersOf(a.workspaceId) }) return@withApp error(400, "invalid_user", "Allowed users must be workspace members.")
            a.accessLevel = level!!
            a.allowed = allowed
            ok(appJson(a))
        }
    }

    route("GET", "/workspaces/{wid}/apps/{id}/public-routes") { c ->
        withApp(c) { a -> ok(buildJsonObject { putJsonArray("paths") { a.paths.forEach { add(JsonPrimitive(it)) } } }) }
    }

    route("PUT", "/workspaces/{wid}/apps/{id}/public-routes") { c ->
        withApp(c) { a ->
            val paths = strings(c, "paths") ?: return@withApp error(400, "invalid", "paths is required.")
            if (paths.any { !it.startsWith("/") }) return@withApp error(400, "invalid_path", "Paths must start with /.")
            a.paths = paths
            ok(buildJsonObject { putJsonArray("paths") { paths.forEach { add(JsonPrimitive(it)) } } })
        }
    }

    // A short-lived token that lets the caller open an app of theirs served at [host].
    route("GET", "/apps/iframe-token") { c ->
        val host = c.query["host"].orEmpty()
        val token = UUID.randomUUID().toString()
        synchronized(s) {
            // Every app is served on this server's host (see appJson).
            if (host != java.net.URI("https://$domain").host || s.apps.values.none { role(c, it.workspaceId) != null }) {
                return@route error(403, "forbidden", "No app of yours is served at this host.")
            }
            s.appTokens[token] = c.userId!! to host
        }
        ok(buildJsonObject { put("token", token); put("param", "_ppauth"); put("expires_in", 300) })
    }

    // The hosted app's page: open to anyone for public apps and public paths, else the token's user must have access.
    route("GET", "/hosted/{sub}/", authenticated = false) { c ->
        synchronized(s) {
            val app = s.apps.values.firstOrNull { it.subdomain == c.groups[0] } ?: return@route error(404, "not_found", "No such app.")
            val user = c.query["_ppauth"]?.let { s.appTokens[it]?.first }
            val role = roleIn(app.workspaceId, user)
            val allowed = app.accessLevel == "public" || when (app.accessLevel) {
                "admin" -> role == "owner" || role == "admin"
                "restricted" -> role == "owner" || role == "admin" || user in app.allowed
                else -> role != null
            }
            if (app.status != "running") return@route error(503, "stopped", "This app is not running.")
            if (!allowed) return@route error(401, "unauthorized", "Sign in to open this app.")
            ok(buildJsonObject { put("app", app.subdomain); put("user", user) })
        }
    }
}
