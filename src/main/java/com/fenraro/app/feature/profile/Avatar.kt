/*
 * Composables that show a user's picture, fetched through an authorizing image loader, falling
 * back to initials on a tinted circle with an optional coloured presence dot. Avatar wraps
 * AuthorizedImage, passing it a circular clip and an initials placeholder. AuthorizedImage first
 * asks the loader's cache at the pixel size of the requested Dp, and launches a load only when
 * that misses. initials and statusColor supply the placeholder text and the dot colour.
 */
package com.fenraro.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenraro.app.core.auth.AuthorizedImageLoader
import com.fenraro.app.ui.theme.NzeroColors

/**
 * An image loaded through [loader] at [size] and cropped to fill it; [placeholder] is shown
 * until the image is available.
 */
@Composable
fun AuthorizedImage(
    url: String?,
    loader: AuthorizedImageLoader?,
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    placeholder: @Composable () -> Unit,
) {
    // The loader works in physical pixels, so cache lookup and load use the same size; for example
    // 40.dp at density 2.5 gives 100 px.
    val px = with(LocalDensity.current) { size.roundToPx() }
    // Start from the loader's cached copy, if any, so a cached image shows without a flash.
    var image by remember(url) {
        mutableStateOf(if (url != null && loader != null) loader.cached(url, px) else null)
    }
    // The load starts only while no image is held. Once load sets one, the next recomposition
    // skips this block. If load returns null, the placeholder stays and the effect does not run
    // again until url or px changes.
    if (url != null && loader != null && image == null) {
        LaunchedEffect(url, px) {
            image = loader.load(url, px)
        }
    }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // Copying the delegated state into a local lets the null check smart-cast it for Image.
        val bitmap = image
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            placeholder()
        }
    }
}

/**
 * The user avatar: the photo if there is one (decoded at [size]), else colored initials. [status],
 * when given, is drawn as a small presence dot.
 */
@Composable
fun Avatar(
    url: String?,
    name: String,
    size: Dp,
    loader: AuthorizedImageLoader,
    modifier: Modifier = Modifier,
    status: String? = null,
) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.TopStart) {
        // A blank url is turned into null, so the initials placeholder shows and no load is
        // attempted.
        AuthorizedImage(
            url = url?.takeIf { it.isNotBlank() },
            loader = loader,
            size = size,
            modifier = Modifier.clip(CircleShape),
            placeholder = {
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initials(name),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = if (size >= 56.dp) {
                            // Avatars of 56.dp or more get the larger text style. Smaller ones use
                            // labelLarge.
                            MaterialTheme.typography.headlineSmall
                        } else {
                            MaterialTheme.typography.labelLarge
                        },
                    )
                }
            },
        )
        if (status != null) {
            // The dot is 28% of the avatar, with an 8-dp floor: a 40.dp avatar gets 11.2dp, while
            // a 24.dp one would get 6.72 and is raised to 8.
            val dotSize = (size.value * 0.28f).coerceAtLeast(8f).dp
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(dotSize)
                    .clip(CircleShape)
                    .background(statusColor(status))
                    // A 2-dp border in the surface colour cuts the dot out of any avatar behind it.
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
            )
        }
    }
}

/**
 * Takes the first character of at most the first two whitespace-separated words, uppercased: "
 * ada  lovelace byron" gives "AL". A blank name yields no words, so "?" is returned.
 */
fun initials(name: String): String {
    val letters = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }
    return letters.ifEmpty { "?" }
}

/**
 * The status string is mapped through UserStatus.fromWire. Its null result and OFFLINE both draw
 * the faint colour.
 */
@Composable
fun statusColor(status: String?): Color = when (UserStatus.fromWire(status)) {
    UserStatus.ONLINE -> NzeroColors.ok
    UserStatus.AWAY -> NzeroColors.warn
    UserStatus.DND -> NzeroColors.danger
    UserStatus.OFFLINE, null -> NzeroColors.faint
}
