package com.fenraro.app.feature.registry

/// The feature registry: an immutable, stably-ordered set of unique feature
/// ids. Duplicates and malformed ids fail at construction.
class FeatureRegistry(features: List<FeatureArea>) {
    /// Features in presentation order: workspace-menu entries sort before
    /// account-menu entries, then by [FeatureArea.order], then by title so
    /// equal orders are still stable across runs.
    val all: List<FeatureArea> = features.sortedWith(
        compareBy({ it.placement.ordinal }, { it.order }, { it.title }),
    )

    init {
        // All colliding ids are reported in one failure. Without this check, find would quietly
        // return only the first match in sorted order.
        val duplicates = features.groupBy { it.id }.filterValues { it.size > 1 }.keys
        require(duplicates.isEmpty()) { "Duplicate feature ids: $duplicates" }
        features.forEach { feature ->
            require(feature.id.matches(ID)) { "Feature id must be kebab-case: '${feature.id}'" }
        }
    }

    /// The feature with the given id, if any.
    fun find(id: String?): FeatureArea? = if (id == null) null else all.firstOrNull { it.id == id }

    /// The entries a given placement should show in this context, in
    /// presentation order.
    fun entries(placement: Placement, context: FeatureContext): List<FeatureArea> =
        all.filter { it.placement == placement && it.isAvailable(context) }

    companion object {
        /**
         * Lowercase words joined by single hyphens, starting with a letter. For example, "later"
         * and "app-2" pass, while "Later", "2fa", "a--b" and "a-" fail.
         */
        private val ID = Regex("[a-z][a-z0-9]*(-[a-z0-9]+)*")

        /// The live registry, built from [registeredFeatures].
        val app: FeatureRegistry by lazy { FeatureRegistry(registeredFeatures) }
    }
}
