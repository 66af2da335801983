package com.fenraro.app.core.auth

/** Wall clock used by [AuthRepository]. */
internal val AuthWallClock: () -> Long = System::currentTimeMillis
