package com.fenraro.app.feature.chat.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Shared no-op slot for when no thumbnail is shown.
 */
private val NoThumbnail: @Composable () -> Unit = {}

/**
 * heightIn keeps the loading box at least 120dp tall, so the spinner has room before the image
 * size is known.
 */
private val LoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .heightIn(min = 120.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

/**
 * Top-level values, so every call passes the same lambda instance.
 */
private val SaveLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
}

/**
 * Close and Share use inverseOnSurface; Save keeps the default content color.
 */
private val CloseLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = MaterialTheme.colorScheme.inverseOnSurface)
}

private val ShareLabel: @Composable RowScope.() -> Unit = {
    Text("Share", color = MaterialTheme.colorScheme.inverseOnSurface)
}
