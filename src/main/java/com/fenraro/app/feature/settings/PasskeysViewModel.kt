/*
 * Keeps the account's passkey list in an observable state flow, filling it with a GET and removing
 * entries after a successful DELETE. The suspend functions load and deletePasskey do the work and
 * update the shared state, while refresh and delete launch them in the view model's scope for
 * callers without a coroutine. API client failures become a fixed error message in state rather
 * than escaping. The companion adds a date label formatter and a factory that builds the view
 * model around a given client.
 */
package com.fenraro.app.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer

/**
 * The list of the account's passkeys plus deletion.
 */
class PasskeysViewModel(private val api: ApiClient) : ViewModel() {
    private val _state = MutableStateFlow(PasskeysState())
    val state: StateFlow<PasskeysState> = _state.asStateFlow()

    fun refresh(): Job = viewModelScope.launch { load() }

    suspend fun load() {
        // Clears any earlier error before the request, so a retry shows only its own outcome.
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            val list: List<PasskeyCredential> = api.request("GET", "/auth/passkeys/", LIST)
            _state.update { it.copy(passkeys = list, isLoading = false) }
        } catch (e: ApiException) {
            _state.update { it.copy(isLoading = false, error = "Failed to load passkeys") }
        }
    }

    fun delete(id: String): Job = viewModelScope.launch { deletePasskey(id) }

    /** Returns whether it succeeded. */
    suspend fun deletePasskey(id: String): Boolean {
        return try {
            api.send("DELETE", "/auth/passkeys/$id")
            // Drops the entry locally by id instead of reloading the list; an id that is not in
            // the list leaves it unchanged.
            _state.update { s -> s.copy(passkeys = s.passkeys.filterNot { it.id == id }, error = null) }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to delete passkey") }
            false
        }
    }

    companion object {
        /**
         * Decodes the GET response as a list of PasskeyCredential.
         */
        private val LIST = ListSerializer(PasskeyCredential.serializer())

        /**
         * Formats an ISO-8601 timestamp as a relative day label, or as a
         * date once it is 30 or more days old; an unparseable [value] is
         * returned unchanged.
         */
        fun relativeDate(
            value: String,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): String {
            // Tries a timestamp with an offset first, then the plain Instant form; if neither
            // parses, the input string comes back as is.
            val instant = runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
                ?: runCatching { Instant.parse(value) }.getOrNull()
                ?: return value
            // toDays truncates, so 47 hours gives 1 and "yesterday"; a future instant gives zero
            // or less and shows as "today".
            val days = Duration.between(instant, now).toDays()
            return when {
                days <= 0 -> "today"
                days == 1L -> "yesterday"
                days < 30 -> "${days}d ago"
                else -> {
                    // Years are compared in the given zone, so an old instant from the current
                    // year prints as month and day only.
                    val sameYear = instant.atZone(zone).year == now.atZone(zone).year
                    DateTimeFormatter.ofPattern(if (sameYear) "MMM d" else "MMM d, yyyy", Locale.US)
                        .withZone(zone)
                        .format(instant)
                }
            }
        }

        fun factory(api: ApiClient): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return PasskeysViewModel(api) as T
            }
        }
    }
}
