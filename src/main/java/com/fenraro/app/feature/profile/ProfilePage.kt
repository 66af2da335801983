package com.fenraro.app.feature.profile

/** Pages of the profile menu. */
enum class ProfilePage { MAIN, APPEARANCE, PASSKEYS, DEVICES }
