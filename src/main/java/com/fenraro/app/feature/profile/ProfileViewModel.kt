/*
 * Holds the profile screen's state in one StateFlow of ProfileState, seeded with the given user
 * and then kept in step with the auth session. Status and profile edits follow the same path: set
 * a busy flag, encode a body with nzeroJson, PUT it through ApiClient, pass the returned user to
 * AuthRepository, then clear the flag and store either that user or an error message. The
 * Job-returning methods launch the suspend ones in viewModelScope, so their work is cancelled when
 * the view model is cleared.
 */
package com.fenraro.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.RealtimeHub

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Backs the profile screen: live session, presence updates
 * via `PUT /users/me/status` (announced on the realtime stream),
 * and profile edits.
 */
class ProfileViewModel(
    private val api: ApiClient,
    private val auth: AuthRepository,
    private val realtime: RealtimeHub?,
    initialUser: User,
) : ViewModel() {

    /**
     * Only this class writes the flow; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(ProfileState(user = initialUser))
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    init {
        // Follow session changes and pick up the logged-in user.
        viewModelScope.launch {
            // States other than LoggedIn are ignored, so the last user shown stays in state after
            // the session ends.
            auth.state.collect { session ->
                if (session is SessionState.LoggedIn) {
                    _state.update { it.copy(user = session.user) }
                }
            }
        }
    }

    fun setStatus(status: UserStatus): Job =
        viewModelScope.launch { updateStatus(status) }

    suspend fun updateStatus(status: UserStatus): Boolean {
        // pendingStatus doubles as an in-flight guard: while one status request is pending,
        // another call returns false without sending anything.
        if (_state.value.pendingStatus != null) return false
        _state.update { it.copy(pendingStatus = status, error = null) }
        return try {
            val body = nzeroJson.encodeToJsonElement(StatusUpdate.serializer(), StatusUpdate(status = status.wire))
            val user = api.request("PUT", "/users/me/status", User.serializer(), body)
            auth.updateCurrentUser(user)
            // Announce the presence change on the realtime stream.
            realtime?.push(
                "presence.update",
                buildJsonObject { put("data", buildJsonObject { put("status", status.wire) }) },
            )
            // Reached only after the request succeeds; the realtime push above is skipped when
            // realtime is null.
            _state.update { it.copy(user = user, pendingStatus = null) }
            true
        } catch (error: ApiException) {
            _state.update { it.copy(pendingStatus = null, error = error.userMessage) }
            false
        }
    }

    fun saveProfile(displayName: String, customStatus: String, onSaved: () -> Unit): Job =
        viewModelScope.launch {
            // onSaved runs only when updateProfile returns true, so a rejected or failed save
            // leaves the caller where it was.
            if (updateProfile(displayName, customStatus)) onSaved()
        }

    suspend fun updateProfile(displayName: String, customStatus: String): Boolean {
        val name = displayName.trim()
        // Example: "  Ana  " is sent as "Ana", while a name of only spaces, or a call made while a
        // save is running, returns false with no request.
        if (name.isEmpty() || _state.value.isSaving) return false
        _state.update { it.copy(isSaving = true, error = null) }
        return try {
            val body = nzeroJson.encodeToJsonElement(
                ProfileUpdate.serializer(),
                ProfileUpdate(displayName = name, customStatus = customStatus.trim()),
            )
            val user = api.request("PUT", "/users/me", User.serializer(), body)
            auth.updateCurrentUser(user)
            _state.update { it.copy(user = user, isSaving = false) }
            true
        } catch (error: ApiException) {
            _state.update { it.copy(isSaving = false, error = error.userMessage) }
            false
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun signOut(): Job =
        viewModelScope.launch { auth.logout() }

    companion object {
        /**
         * Every instance created by this factory gets the same dependencies; the cast assumes
         * modelClass is ProfileViewModel.
         */
        fun factory(
            api: ApiClient,
            auth: AuthRepository,
            realtime: RealtimeHub?,
            user: User,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ProfileViewModel(api, auth, realtime, user) as T
        }
    }
}
