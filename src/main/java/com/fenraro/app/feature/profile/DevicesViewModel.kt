/*
 * Keeps the device list and revoke progress in one StateFlow for the UI. refresh and revoke launch
 * the suspend load and revokeDevice in viewModelScope, and those can also be awaited directly.
 * Each step updates state before and after its ApiClient call, so isLoading or revoking is set
 * only while a request runs.
 */
package com.fenraro.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Linked-devices management. `GET /encryption/devices/` lists the devices;
 * `DELETE /encryption/devices/<id>` revokes. Revoking the current device
 * (`currentDeviceId`) is refused locally, as is starting a second revoke
 * while one is in flight.
 */
class DevicesViewModel(
    private val api: ApiClient,
    currentDeviceId: String? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(DevicesState(currentDeviceId = currentDeviceId))
    val state: StateFlow<DevicesState> = _state.asStateFlow()

    fun refresh(): Job = viewModelScope.launch { load() }

    suspend fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            val list = api.request<List<UserDevice>>(
                "GET",
                "/encryption/devices/",
                DEVICE_LIST,
            )
            // loaded becomes true on failure too, so it marks a finished attempt, not that data
            // arrived; on failure the earlier devices stay.
            _state.update { it.copy(isLoading = false, loaded = true, devices = list) }
        } catch (e: ApiException) {
            _state.update { it.copy(isLoading = false, loaded = true, error = e.userMessage) }
        }
    }

    fun revoke(device: UserDevice): Job = viewModelScope.launch { revokeDevice(device.id) }

    suspend fun revokeDevice(id: String): Boolean {
        // Refusals return false without touching state, so a refused call leaves any shown error
        // in place.
        if (id == _state.value.currentDeviceId || _state.value.revoking != null) return false
        _state.update { it.copy(revoking = id, error = null) }
        return try {
            api.send("DELETE", "/encryption/devices/$id")
            _state.update {
                // The list is filtered locally instead of reloaded; revoking b from a, b, c leaves
                // a, c.
                it.copy(revoking = null, devices = it.devices.filter { d -> d.id != id })
            }
            true
        } catch (e: ApiException) {
            // On failure the device stays listed and revoking clears, so another revoke can start.
            _state.update { it.copy(revoking = null, error = e.userMessage) }
            false
        }
    }

    companion object {
        /**
         * currentDeviceId is read once per create call, so the ViewModel keeps that value for its
         * lifetime.
         */
        fun factory(api: ApiClient, currentDeviceId: () -> String?): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DevicesViewModel(api, currentDeviceId()) as T
        }

        private val DEVICE_LIST: KSerializer<List<UserDevice>> = ListSerializer(UserDevice.serializer())
    }
}
