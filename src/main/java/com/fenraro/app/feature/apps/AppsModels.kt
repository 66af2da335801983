package com.fenraro.app.feature.apps

/**
 * A 1 to 63 character label of lowercase letters, digits and hyphens that starts and ends
 * alphanumeric, so "a" and "my-app" pass but "-app" fails.
 */
private val SUBDOMAIN = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

/** DNS-label rule for subdomains. */
fun isValidSubdomain(value: String): Boolean = SUBDOMAIN.matches(value)

/** Tolerant log-line level sniffing by keyword. */
fun logLevel(line: String): LogLevel {
    val u = line.uppercase()
    return when {
        // ERROR is tested first, so a line mentioning both ERROR and WARN is classed as ERROR.
        u.contains("ERROR") || u.contains("FATAL") -> LogLevel.ERROR
        u.contains("WARN") -> LogLevel.WARN
        u.contains("INFO") -> LogLevel.INFO
        u.contains("DEBUG") -> LogLevel.DEBUG
        else -> LogLevel.PLAIN
    }
}

/** Contains-filter, case-insensitive; blank filter returns every line. */
fun filterLogLines(logs: String, query: String): List<String> {
    // Empty logs give one empty line, not an empty list.
    val lines = logs.split("\n")
    if (query.isBlank()) return lines
    return lines.filter { it.contains(query, ignoreCase = true) }
}
