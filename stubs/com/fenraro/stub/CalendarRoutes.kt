/*
 * STAND-IN routes for the calendar (a Google Calendar connection per user) and the workspace
 * routines, kept in memory. The Google consent page cannot be had: /calendar/connect hands out
 * an accounts.google.com address whose redirect_uri is this server's callback, and a test plays
 * the browser by calling that callback with the state.
 */
package com.fenraro.stub

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One user's calendar: connected or not, and the events on it. */
class StandInCalendar(var connected: Boolean = false, val events: MutableList<JsonObject> = mutableListOf())

/** One routine with its owner and runs. */
class StandInRoutine(val ownerId: String, val workspaceId: String, var fields: JsonObject, val runs: MutableList<JsonObject> = mutableListOf())

private val calendars = java.util.WeakHashMap<StandInServer, MutableMap<String, StandInCalendar>>()
private val consentStates = java.util.WeakHashMap<StandInServer, MutableMap<String, String>>()
private val routineStores = java.util.WeakHashMap<StandInServer, MutableMap<String, StandInRoutine>>()

/** The calendar of [userId] (created on first use). */
fun StandInServer.calendarOf(userId: String): StandInCalendar = synchronized(calendars) {
    calendars.getOrPut(this) { LinkedHashMap() }.getOrPut(userId) { StandInCalendar() }
}

/** Routines by id. */
val StandInServer.routines: MutableMap<String, StandInRoutine>
    get() = synchronized(routineStores) { routineStores.getOrPut(this) { java.util.concurrent.ConcurrentHashMap() } }

/** A routine of [workspaceId] made by [ownerId] (a test's seed). */
fun StandInServer.addRoutine(workspaceId: String, ownerId: String, name: String, active: Boolean = true): StandInRoutine {
    val id = UUID.randomUUID().toString()
    val fields = buildJsonObject { put("id", id); put("name", name); put("is_active", active); put("created", Instant.now().toString()) }
    return StandInRoutine(ownerId, workspaceId, fields).also { routines[id] = it }
}

private fun instantOf(value: String?): Instant? = value?.let {
    runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(it) }.getOrNull()
        ?: runCatching { LocalDate.parse(it.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
}

private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun StandInServer.calendarRoutes() {
    route("GET", "/calendar/status") { c ->
        ok(buildJsonObject { put("connected", calendarOf(c.userId!!).connected); put("needs_reconnect", false) })
    }
    route("GET", "/calendar/connect") { c ->
        val state = UUID.randomUUID().toString()
        synchronized(consentStates) { consentStates.getOrPut(this) { HashMap() }[state] = c.userId!! }
        val redirect = java.net.URLEncoder.encode("https://$domain/api/v1/calendar/oauth/callback", "UTF-8")
        ok(buildJsonObject {
            // Google's authorization endpoint needs a client_id and takes full scope URLs, so this
            // address, which has no client_id and only the bare scope calendar, would not open a
            // consent page; only its state is used, by the callback below.
            put("url", "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&scope=calendar&redirect_uri=$redirect&state=$state")
        })
    }
    // Where Google sends the browser back after consent.
    route("GET", "/calendar/oauth/callback", authenticated = false) { c ->
        val userId = synchronized(consentStates) { consentStates[this]?.remove(c.query["state"]) }
        if (userId == null || c.query["code"].isNullOrBlank()) error(400, "invalid_state", "The calendar sign-in expired. Try again.")
        else { calendarOf(userId).connected = true; ok(buildJsonObject { put("connected", true) }) }
    }
    route("DELETE", "/calendar/disconnect") { c -> calendarOf(c.userId!!).connected = false; ok() }
    route("GET", "/calendar/events/list") { c ->
        val cal = calendarOf(c.userId!!)
        if (!cal.connected) return@route error(400, "not_connected", "Google Calendar is not connected.")
        val min = instantOf(c.query["time_min"]) ?: Instant.MIN
        val max = instantOf(c.query["time_max"]) ?: Instant.MAX
        // Events overlapping [min, max).
        val hits = synchronized(cal) {
            cal.events.filter { e ->
                val start = instantOf(e.s("start")) ?: return@filter false
                val end = instantOf(e.s("end")) ?: start
                start < max && (end > min || start >= min)
            }
        }
        ok(buildJsonObject { put("events", JsonArray(hits)) })
    }
    route("POST", "/calendar/events/create") { c ->
        val cal = calendarOf(c.userId!!)
        if (!cal.connected) return@route error(400, "not_connected", "Google Calendar is not connected.")
        val title = c.str("title")?.trim().orEmpty()
        val start = instantOf(c.str("start_time"))
        val end = instantOf(c.str("end_time"))
        if (title.isEmpty()) return@route error(400, "invalid", "A title is required.")
        if (start == null || end == null || end.isBefore(start)) return@route error(400, "invalid", "The end must not be before the start.")
        val allDay = (c.body as? JsonObject)?.get("all_day")?.jsonPrimitive?.booleanOrNull == true
        val id = UUID.randomUUID().toString().replace("-", "")
        val event = buildJsonObject {
            put("id", id)
            put("summary", title)
            c.str("description")?.let { put("description", it) }
            // All-day events are dated; timed ones keep the offset they were sent with.
            put("start", if (allDay) c.str("start_time")!!.take(10) else c.str("start_time"))
            put("end", if (allDay) c.str("end_time")!!.take(10) else c.str("end_time"))
            put("all_day", allDay)
            c.str("location")?.let { put("location", it) }
            c.str("time_zone")?.let { put("time_zone", it) }
            (c.body as JsonObject)["attendee_emails"]?.let { put("attendees", it) }
            put("html_link", "https://calendar.google.com/calendar/event?eid=$id")
            put("status", "confirmed")
        }
        synchronized(cal) { cal.events += event }
        ok(event)
    }
    // A huddle link is valid for a caller whose calendar holds an event carrying it.
    route("POST", "/calendar/validate-huddle/{wid}/{channel}") { c ->
        val (wid, channel) = c.groups
        val cal = calendarOf(c.userId!!)
        val needle = "/huddle/$wid/$channel"
        val event = synchronized(cal) {
            cal.events.firstOrNull { e -> listOf("meeting_link", "description").any { e.s(it)?.contains(needle) == true } }
        }
        if (event == null) error(404, "not_found", "This meeting could not be found.")
        else ok(buildJsonObject { put("channel_id", channel); put("channel_name", "") })
    }
}

fun StandInServer.routinesRoutes() {
    val base = "/workspaces/{ws}/bots/routines"
    fun routineJson(r: StandInRoutine) = JsonObject(r.fields + ("run_count" to JsonPrimitive(r.runs.size)))
    fun member(c: StandInServer.Call) = roleIn(c.groups[0], c.userId) != null
    fun owned(c: StandInServer.Call): StandInRoutine? =
        routines[c.groups[1]]?.takeIf { it.workspaceId == c.groups[0] && member(c) }
    val ws = workspaceData
    fun channelName(id: String?) = id?.let { synchronized(ws) { ws.channels[it]?.name } }
    fun fieldsOf(body: JsonObject, old: JsonObject?): JsonObject = buildJsonObject {
        old?.forEach { (k, v) -> put(k, v) }
        body.s("name")?.let { put("name", it) }
        body.s("prompt")?.let { put("prompt", it) }
        // The agent is sent by its user id and shown by its bot app.
        body.s("bot_user_id")?.let { u ->
            val bot = synchronized(ws) { ws.bots.values.firstOrNull { it.userId == u } }
            put("bot_app", bot?.id ?: u); put("bot_app_name", bot?.name)
        }
        body.s("trigger_type")?.let { put("trigger_type", it) }
        val trigger = body.s("trigger_type") ?: old?.s("trigger_type")
        put("schedule_cron", if (trigger == "schedule") body.s("schedule_cron") else null)
        put("listen_channel", if (trigger == "channel_event") body.s("listen_channel_id") else null)
        put("listen_channel_name", if (trigger == "channel_event") channelName(body.s("listen_channel_id")) else null)
        put("listen_keyword", if (trigger == "channel_event") body.s("listen_keyword") else null)
        put("output_channel", body.s("output_channel_id"))
        put("output_channel_name", channelName(body.s("output_channel_id")))
        // API-triggered routines get a webhook token; it stays the same across edits.
        put("api_token", if (trigger == "api") old?.s("api_token") ?: UUID.randomUUID().toString() else null)
    }
    route("GET", "$base/") { c ->
        if (!member(c)) return@route error(403, "forbidden", "Not a member of this workspace.")
        val list = routines.values.filter { it.workspaceId == c.groups[0] }.sortedBy { it.fields.s("created") }
        ok(buildJsonObject { put("routines", JsonArray(list.map(::routineJson))) })
    }
    route("POST", "$base/") { c ->
        val body = c.body as? JsonObject ?: JsonObject(emptyMap())
        if (!member(c)) return@route error(403, "forbidden", "Not a member of this workspace.")
        if (body.s("name").isNullOrBlank() || body.s("prompt").isNullOrBlank() || body.s("bot_user_id").isNullOrBlank()) {
            return@route error(400, "invalid", "Name, instructions and agent are required.")
        }
        val id = UUID.randomUUID().toString()
        val created = buildJsonObject {
            put("id", id); put("is_active", true); put("created", Instant.now().toString())
        }
        val routine = StandInRoutine(c.userId!!, c.groups[0], fieldsOf(body, created))
        routines[id] = routine
        ok(routineJson(routine))
    }
    route("GET", "$base/{id}") { c ->
        val r = owned(c) ?: return@route error(404, "not_found", "Routine not found.")
        ok(buildJsonObject { put("routine", routineJson(r)); put("runs", JsonArray(r.runs.reversed())) })
    }
    route("PATCH", "$base/{id}") { c ->
        val r = owned(c) ?: return@route error(404, "not_found", "Routine not found.")
        if (r.ownerId != c.userId) return@route error(403, "forbidden", "Only the routine's creator can edit it.")
        r.fields = fieldsOf(c.body as? JsonObject ?: JsonObject(emptyMap()), r.fields)
        ok(routineJson(r))
    }
    route("DELETE", "$base/{id}") { c ->
        val r = owned(c) ?: return@route error(404, "not_found", "Routine not found.")
        if (r.ownerId != c.userId) return@route error(403, "forbidden", "Only the routine's creator can delete it.")
        routines.remove(r.fields.s("id")); ok()
    }
    route("POST", "$base/{id}/fire") { c ->
        val r = owned(c) ?: return@route error(404, "not_found", "Routine not found.")
        val now = Instant.now().toString()
        r.runs += buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("trigger_source", "manual"); put("status", "completed")
            put("started_at", now); put("finished_at", now); put("created", now)
        }
        r.fields = JsonObject(r.fields + mapOf("last_run_at" to JsonPrimitive(now), "last_run_status" to JsonPrimitive("completed")))
        // The run is queued; the stand-in finishes it at once.
        ok(buildJsonObject { put("status", "queued") })
    }
}
