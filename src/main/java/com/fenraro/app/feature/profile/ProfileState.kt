package com.fenraro.app.feature.profile

import com.fenraro.app.core.auth.User

data class ProfileState(
    val user: User,
    /** Status selected by the user but not yet saved. */
    val pendingStatus: UserStatus? = null,
    val isSaving: Boolean = false,
    val error: String? = null,
) {
    /**
     * Recomputed from the saved user on each read; ignores pendingStatus.
     */
    val status: UserStatus get() = UserStatus.fromWire(user.status) ?: UserStatus.ONLINE
}
