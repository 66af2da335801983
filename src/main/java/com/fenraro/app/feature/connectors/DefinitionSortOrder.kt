package com.fenraro.app.feature.connectors

// Definitions without a sort order are placed after those that have one.
class DefinitionSortOrder : Comparator<ConnectorDefinition> {
    /**
     * A missing sortOrder counts as 999, so a definition with an explicit 999 ties with unordered
     * ones.
     */
    override fun compare(first: ConnectorDefinition, second: ConnectorDefinition): Int =
        compareValues(first.sortOrder ?: 999, second.sortOrder ?: 999)
}
