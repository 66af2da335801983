package com.fenraro.app.feature.profile

data class DevicesState(
    val devices: List<UserDevice> = emptyList(),
    val isLoading: Boolean = false,
    val loaded: Boolean = false,
    /** id of the device currently being revoked. */
    val revoking: String? = null,
    val error: String? = null,
    /** id of the current installation (revoking it is refused); excluded from [otherDevices]. */
    val currentDeviceId: String? = null,
) {
    /**
     * Null when currentDeviceId is null or matches no device; the first match wins if ids repeat.
     */
    val currentDevice: UserDevice? get() = devices.firstOrNull { it.id == currentDeviceId }
    /**
     * With a null currentDeviceId every device is kept, since no id equals null.
     */
    val otherDevices: List<UserDevice> get() = devices.filter { it.id != currentDeviceId }
}
