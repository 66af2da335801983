package com.fenraro.app.core.auth

/** Wall clock used by [AuthRepository]. */
internal val AuthRepositoryClosure: () -> Long = System::currentTimeMillis
