package com.fenraro.app.feature.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button content of the remote-images banner. */
internal val bannerText: @Composable RowScope.() -> Unit =
    { Text("Remote images blocked · Show images") }
