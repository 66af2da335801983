/*
 * Holds the immutable state of the connectors page and derives its display lists. Definitions are
 * grouped by category in a fixed order. Personal and workspace connections are merged without
 * duplicate slugs. The result is narrowed to the connections the selected agent has no permission
 * row for yet. Because grantable is computed from allConnections, both follow the same
 * deduplication rules.
 */
package com.fenraro.app.feature.connectors

import java.util.Locale

import kotlin.Pair

/**
 * Pure presentation state for the connectors page.
 */
data class ConnectorsState(
    val connectors: List<ConnectorDefinition> = emptyList(),
    val connections: List<UserConnection> = emptyList(),
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val agents: List<AgentRef> = emptyList(),
    val selectedAgent: AgentRef? = null,
    val agentPermissions: List<AgentConnectorPerm> = emptyList(),
    val workspaceConnections: List<UserConnection> = emptyList(),
    val isLoadingAgent: Boolean = false,
) {
    /**
     * Searches only personal connections and returns the first one with a matching slug. Workspace
     * connections are never consulted here.
     */
    fun connection(slug: String): UserConnection? = connections.firstOrNull { it.slug == slug }

    /** Definitions grouped by category, in a stable display order. */
    val byCategory: List<Pair<String, List<ConnectorDefinition>>>
        get() {
            // Definitions with a null category are grouped under "other", which comes last in
            // CATEGORY_ORDER.
            val groups = connectors.groupBy { it.category ?: "other" }
            val ordered = CATEGORY_ORDER.mapNotNull { cat -> groups[cat]?.takeIf { it.isNotEmpty() }?.let { cat to it } }
            // Categories missing from CATEGORY_ORDER follow the known ones in alphabetical order,
            // so "finance" comes after "other".
            val leftover = groups.keys.filter { it !in CATEGORY_ORDER }.sorted()
                .map { it to groups.getValue(it) }
            return ordered + leftover
        }

    /**
     * Everything an agent can be granted access to: all personal connections, then
     * workspace connections whose slug is not already present.
     */
    val allConnections: List<UserConnection>
        get() {
            val seen = mutableSetOf<String>()
            val out = mutableListOf<UserConnection>()
            for (c in connections) {
                // Empty slugs are never recorded, so they cannot suppress a workspace connection.
                c.slug.ifEmpty { null }?.let { seen += it }
                out += c
            }
            for (c in workspaceConnections) {
                val key = c.slug.ifEmpty { null }
                // A workspace connection with an empty slug is always kept. One whose slug
                // appeared earlier is dropped. For example, personal [gmail] and workspace [gmail,
                // slack] give [personal gmail, slack].
                if (key != null && key in seen) continue
                key?.let { seen += it }
                out += c
            }
            return out
        }

    /** Connections an agent has no permission row for yet. */
    val grantable: List<UserConnection>
        get() {
            // Permissions with a null connectionId are skipped, so they never hide a connection.
            val granted = agentPermissions.mapNotNull { it.connectionId }.toSet()
            return allConnections.filter { it.id !in granted }
        }

    companion object {
        val CATEGORY_ORDER = listOf(
            "google_workspace", "productivity", "ai_models", "communication",
            "smart_home", "tools", "social", "custom", "other",
        )

        /**
         * Unknown categories fall back to replacing underscores with spaces and capitalising the
         * first character, so "home_lab" becomes "Home lab".
         */
        fun categoryName(category: String): String = when (category) {
            "google_workspace" -> "Google Workspace"
            "ai_models" -> "AI Models"
            "productivity" -> "Productivity"
            "communication" -> "Communication"
            "smart_home" -> "Smart Home"
            "tools" -> "Tools"
            "social" -> "Social"
            "custom" -> "Custom"
            else -> category.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
    }
}
