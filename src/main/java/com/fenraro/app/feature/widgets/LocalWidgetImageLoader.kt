package com.fenraro.app.feature.widgets

import androidx.compose.runtime.staticCompositionLocalOf
import com.fenraro.app.core.auth.AuthorizedImageLoader

/** The signed-in app's image loader for the chat widgets; null outside the signed-in shell. */
val LocalWidgetImageLoader = staticCompositionLocalOf<AuthorizedImageLoader?> { null }
