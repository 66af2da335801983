/*
 * Holds the apps screen's state as an immutable snapshot, with list views recomputed from it on
 * every read. Installed apps leave out destroyed ones. Available catalog entries leave out any
 * type found in apps, destroyed entries included. Both filtered lists match the trimmed search
 * without regard to case.
 */
package com.fenraro.app.feature.apps

import com.fenraro.app.core.model.WorkspaceMember

data class AppsState(
    val workspaceId: String? = null,
    val apps: List<HostedApp> = emptyList(),
    val catalog: List<AppCatalogEntry> = emptyList(),
    val definitions: List<AppDefinition> = emptyList(),
    val members: List<WorkspaceMember> = emptyList(),
    val search: String = "",
    val isWorkspaceAdmin: Boolean = false,
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val isPerformingAction: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val logs: LogsState? = null,
    val secrets: SecretsState? = null,
    val access: AccessState? = null,
    val routes: RoutesState? = null,
) {
    val installedApps: List<HostedApp>
        get() = apps.filter { it.appStatus != AppStatus.DESTROYED }

    val availableApps: List<AppCatalogEntry>
        get() {
            val installedTypes = apps.map { it.appType }.toSet()
            return catalog.filterNot { it.type in installedTypes }
        }

    val filteredInstalledApps: List<HostedApp>
        get() {
            val query = search.trim()
            // A blank or whitespace-only search, such as "  ", trims to empty and returns the
            // unfiltered list.
            if (query.isEmpty()) return installedApps
            return installedApps.filter {
                it.appTypeDisplay.contains(query, true) ||
                    it.appType.contains(query, true) ||
                    it.subdomain.contains(query, true)
            }
        }

    val filteredAvailableApps: List<AppCatalogEntry>
        get() {
            val query = search.trim()
            if (query.isEmpty()) return availableApps
            return availableApps.filter {
                it.name.contains(query, true) ||
                    it.description.contains(query, true)
            }
        }

    /**
     * True when any app, whatever its position in the list, is PENDING or PULLING.
     */
    val hasAppsInProgress: Boolean
        get() = apps.any { it.appStatus == AppStatus.PENDING || it.appStatus == AppStatus.PULLING }

    /**
     * Returns the first entry whose type matches, or null when the type is not in the catalog.
     */
    fun catalogEntry(appType: String): AppCatalogEntry? =
        catalog.firstOrNull { it.type == appType }

    /**
     * Looks through all apps, destroyed ones included, and returns null when no id matches.
     */
    fun app(id: String): HostedApp? = apps.firstOrNull { it.id == id }
}
