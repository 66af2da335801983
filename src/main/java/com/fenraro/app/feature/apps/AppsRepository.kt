/*
 * Wraps the workspace's hosted-app HTTP endpoints as suspend calls over one injected ApiClient,
 * which is the only state the class holds. Nearly every method builds its path from base(wid),
 * picks an HTTP verb and sometimes a JSON body made with buildJsonObject. It then calls
 * api.request with a serializer when the reply is used, or api.send when it is ignored. Several
 * replies are wrapper objects that are unwrapped to a single field before returning. The companion
 * holds shared list serializers, the secrets body builder and message(), which turns a failure
 * into text for the user.
 */
package com.fenraro.app.feature.apps

import com.fenraro.app.core.model.MembersResponse
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Backend for hosted apps: install, configure and operate them through the
 * `/workspaces/{id}/apps/...` endpoints.
 */
class AppsRepository(private val api: ApiClient) {

    /**
     * Some paths append a trailing slash to this prefix ("/apps/", "/apps/{appId}/") and some do
     * not ("/start", "/logs"), so each call keeps its own exact form.
     */
    private fun base(wid: String) = "/workspaces/$wid/apps"

    suspend fun apps(wid: String): List<HostedApp> =
        api.request("GET", "${base(wid)}/", APPS)

    suspend fun app(wid: String, appId: String): HostedApp =
        api.request("GET", "${base(wid)}/$appId/", HostedApp.serializer())

    suspend fun definitions(wid: String): List<AppDefinition> =
        api.request("GET", "${base(wid)}/definitions/", DEFINITIONS)

    /**
     * This path sits outside base(wid) and has no trailing slash; only the members list is taken
     * from MembersResponse.
     */
    suspend fun members(wid: String): List<WorkspaceMember> =
        api.request("GET", "/workspaces/$wid/members", MembersResponse.serializer()).members

    suspend fun install(
        wid: String,
        appType: String,
        subdomain: String,
        envOverrides: Map<String, String>? = null,
    ): HostedApp = api.request(
        "POST",
        "${base(wid)}/",
        HostedApp.serializer(),
        buildJsonObject {
            put("app_type", appType)
            put("subdomain", subdomain)
            // A null map leaves "env_overrides" out of the body entirely, while an empty map sends
            // it as {}.
            if (envOverrides != null) {
                putJsonObject("env_overrides") { for ((k, v) in envOverrides) put(k, v) }
            }
        },
    )

    /**
     * Uses send rather than request, so no reply body is decoded and the function returns Unit.
     */
    suspend fun uninstall(wid: String, appId: String) {
        api.send("DELETE", "${base(wid)}/$appId/")
    }

    suspend fun start(wid: String, appId: String): HostedApp =
        api.request("POST", "${base(wid)}/$appId/start", HostedApp.serializer())

    suspend fun stop(wid: String, appId: String): HostedApp =
        api.request("POST", "${base(wid)}/$appId/stop", HostedApp.serializer())

    suspend fun redeploy(
        wid: String,
        appId: String,
        imageTag: String? = null,
        recordId: String? = null,
    ): HostedApp = api.request(
        "POST",
        "${base(wid)}/$appId/redeploy",
        HostedApp.serializer(),
        buildJsonObject {
            // Both fields are optional; with both null the body is the empty object {}.
            if (imageTag != null) put("image_tag", imageTag)
            if (recordId != null) put("record_id", recordId)
        },
    )

    /**
     * tail goes into the query string as a plain integer, e.g. tail=200 gives ".../logs?tail=200",
     * and only the logs string is returned.
     */
    suspend fun logs(wid: String, appId: String, tail: Int): String =
        api.request("GET", "${base(wid)}/$appId/logs?tail=$tail", AppLogsResponse.serializer()).logs

    /**
     * hours defaults to 1 and is sent as a JSON number, e.g. {"hours":1}.
     */
    suspend fun createLogToken(wid: String, appId: String, hours: Int = 1): AppLogTokenResponse =
        api.request(
            "POST",
            "${base(wid)}/$appId/log-token",
            AppLogTokenResponse.serializer(),
            buildJsonObject { put("hours", hours) },
        )

    suspend fun secrets(wid: String, appId: String): AppSecretsResponse =
        api.request("GET", "${base(wid)}/$appId/secrets", AppSecretsResponse.serializer())

    /**
     * The services map passes through secretsBody first, so blank values never reach the server.
     */
    suspend fun saveSecrets(
        wid: String,
        appId: String,
        services: Map<String, Map<String, String>>,
    ): SaveSecretsResponse =
        api.request("PUT", "${base(wid)}/$appId/secrets", SaveSecretsResponse.serializer(), secretsBody(services))

    suspend fun access(wid: String, appId: String): AppAccessResponse =
        api.request("GET", "${base(wid)}/$appId/access", AppAccessResponse.serializer())

    suspend fun saveAccess(wid: String, appId: String, level: String, allowedUserIds: List<String>): HostedApp =
        api.request(
            "PUT",
            "${base(wid)}/$appId/access",
            HostedApp.serializer(),
            buildJsonObject {
                put("access_level", level)
                // The user id list goes out as a JSON array of strings, which is empty when the
                // list is empty.
                stringArray("allowed_user_ids", allowedUserIds)
            },
        )

    suspend fun publicRoutes(wid: String, appId: String): List<String> =
        api.request("GET", "${base(wid)}/$appId/public-routes", AppPublicRoutesResponse.serializer()).paths

    suspend fun savePublicRoutes(wid: String, appId: String, paths: List<String>) {
        api.send(
            "PUT",
            "${base(wid)}/$appId/public-routes",
            buildJsonObject { stringArray("paths", paths) },
        )
    }

    suspend fun importDefinition(wid: String, repoUrl: String): ImportAppResponse =
        api.request(
            "POST",
            "${base(wid)}/definitions/",
            ImportAppResponse.serializer(),
            buildJsonObject { put("repo_url", repoUrl) },
        )

    suspend fun removeDefinition(wid: String, slug: String) {
        // URLEncoder.encode uses form encoding, so a slug such as "my app" is sent as "my+app".
        api.send("DELETE", "${base(wid)}/definitions/${URLEncoder.encode(slug, "UTF-8")}/")
    }

    suspend fun deployHistory(wid: String, appId: String): List<DeployRecord> =
        api.request("GET", "${base(wid)}/$appId/deploy-history", RECORDS)

    /**
     * limit defaults to 10 and is placed in the query as ?limit=10.
     */
    suspend fun commits(wid: String, appId: String, limit: Int = 10): AppCommitsResponse =
        api.request("GET", "${base(wid)}/$appId/repo/commits?limit=$limit", AppCommitsResponse.serializer())

    suspend fun previews(wid: String, appId: String): List<HostedApp> =
        api.request("GET", "${base(wid)}/$appId/previews", APPS)

    suspend fun promotePreview(wid: String, previewId: String) {
        // The preview's own id fills the app-id slot of the path.
        api.send("POST", "${base(wid)}/$previewId/promote")
    }

    suspend fun collaborators(wid: String, appId: String): List<AppCollaborator> =
        api.request("GET", "${base(wid)}/$appId/collaborators", AppCollaboratorsResponse.serializer()).collaborators

    suspend fun setCollaborators(wid: String, appId: String, userIds: List<String>): List<AppCollaborator> =
        api.request(
            "PUT",
            "${base(wid)}/$appId/collaborators",
            AppCollaboratorsResponse.serializer(),
            buildJsonObject { stringArray("user_ids", userIds) },
        ).collaborators

    /**
     * PATCH on the app resource itself, with auto_approve_tools as the only key in the body.
     */
    suspend fun saveAutoApproveTools(wid: String, appId: String, tools: List<String>): HostedApp =
        api.request(
            "PATCH",
            "${base(wid)}/$appId/",
            HostedApp.serializer(),
            buildJsonObject { stringArray("auto_approve_tools", tools) },
        )

    suspend fun removeBranding(wid: String, appId: String, kind: String): HostedApp =
        api.request(
            "POST",
            "${base(wid)}/$appId/branding",
            HostedApp.serializer(),
            buildJsonObject {
                put("kind", kind)
                // The flag is sent as the JSON string "true", not as a JSON boolean.
                put("remove", "true")
            },
        )

    /**
     * The reply wrapper is unwrapped to its agentRuns list.
     */
    suspend fun agentRuns(wid: String, appId: String): List<AppAgentRun> =
        api.request("GET", "${base(wid)}/$appId/agent-runs", AppAgentRunsResponse.serializer()).agentRuns

    companion object {
        /**
         * Built once here and reused, because apps() and previews() both decode a list of
         * HostedApp.
         */
        private val APPS: KSerializer<List<HostedApp>> = ListSerializer(HostedApp.serializer())
        private val DEFINITIONS: KSerializer<List<AppDefinition>> = ListSerializer(AppDefinition.serializer())
        private val RECORDS: KSerializer<List<DeployRecord>> = ListSerializer(DeployRecord.serializer())

        /** Builds the secrets body; empty values and services left without values are dropped. */
        internal fun secretsBody(services: Map<String, Map<String, String>>): JsonObject = buildJsonObject {
            putJsonObject("services") {
                for ((service, vars) in services) {
                    // Example: {"db":{"USER":"x","PASS":""},"cache":{"KEY":""}} becomes
                    // {"services":{"db":{"USER":"x"}}}. PASS is dropped for being empty, and cache
                    // is dropped because nothing is left in it.
                    val scrubbed = vars.filterValues { it.isNotEmpty() }
                    // If every service is dropped, the body is still sent as {"services":{}}.
                    if (scrubbed.isNotEmpty()) {
                        putJsonObject(service) { for ((k, v) in scrubbed) put(k, v) }
                    }
                }
            }
        }

        /**
         * Extension on the builder so that body lambdas can add string arrays in one call.
         */
        private fun JsonObjectBuilder.stringArray(key: String, values: List<String>) {
            putJsonArray(key) { for (v in values) add(JsonPrimitive(v)) }
        }

        /** Maps a failure to user-facing copy; keeps server-authored 4xx messages verbatim. */
        fun message(e: Throwable, fallback: String): String = when (e) {
            is ApiException.Http -> when {
                // A 403 always gets this fixed text, whatever the server returned.
                e.status == 403 -> "You don't have permission to do that."
                // The server's text is kept only for a 4xx status other than 403 and 404, and only
                // when the message is non-blank and does not start with "Request failed". For
                // example, 422 "Subdomain taken" is returned as is. A 404, a 500, a blank message
                // or a non-Http exception all yield fallback.
                e.status in 400..499 && e.status != 404 && !e.message.isNullOrBlank() &&
                    !e.message!!.startsWith("Request failed") -> e.message!!
                else -> fallback
            }
            else -> fallback
        }
    }
}
