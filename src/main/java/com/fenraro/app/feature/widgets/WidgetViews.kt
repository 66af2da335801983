/*
 * Renders the widgets an agent's reply carries as Material cards. ChatWidgetView draws the
 * optional title, then picks one private body composable by the widget's kind. Each body emits its
 * rows straight into the card's Column, so they stack with its spacing. Two shared helpers serve
 * the bodies. openUrl hands links to other apps and drops any failure. widgetColor turns
 * agent-supplied colour strings into a Color, or null so callers fall back to theme colours.
 * Images go through AuthorizedImage with the loader read from LocalWidgetImageLoader. The map body
 * holds its own state: a camera and tile list derived from the widget and its pixel size, and a
 * map of loaded tile bitmaps that a LaunchedEffect and the Canvas share.
 */
package com.fenraro.app.feature.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fenraro.app.feature.profile.AuthorizedImage
import kotlin.math.roundToInt

// The views of the widgets an agent's reply carries (see WidgetParser): a card per widget.

/** One widget: its title, then the body its kind draws. */
@Composable
fun ChatWidgetView(widget: ChatWidget, modifier: Modifier = Modifier) {
    // The width is capped at 360dp so cards do not stretch on wide screens. The vertical padding
    // separates consecutive cards.
    Card(modifier.padding(vertical = 4.dp).widthIn(max = 360.dp)) {
        // The bodies below emit several composables with no container of their own, so they rely
        // on this Column to stack them 6dp apart.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            widget.title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            // Every kind maps to exactly one body. Unknown falls back to a line naming the type it
            // carried.
            when (widget) {
                is ChatWidget.ListWidget -> ListBody(widget)
                is ChatWidget.Progress -> ProgressBody(widget)
                is ChatWidget.Kpi -> KpiBody(widget)
                is ChatWidget.Timeline -> TimelineBody(widget)
                is ChatWidget.Checklist -> ChecklistBody(widget)
                is ChatWidget.MapWidget -> MapBody(widget)
                is ChatWidget.Cards -> CardsBody(widget)
                is ChatWidget.Poll -> PollBody(widget)
                is ChatWidget.Email -> EmailBody(widget)
                is ChatWidget.Image -> ImageBody(widget)
                is ChatWidget.Music -> MusicBody(widget)
                is ChatWidget.Webpage -> WebpageBody(widget)
                is ChatWidget.Quote -> QuoteBody(widget)
                is ChatWidget.Table -> TableBody(widget)
                is ChatWidget.Contact -> ContactBody(widget)
                is ChatWidget.Unknown -> Text("Unsupported widget: ${widget.type}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Opens [url] in the app that handles it (browser, maps, music). */
private fun openUrl(context: Context, url: String) {
    // Any exception from startActivity, such as no app handling the link, is dropped, so the tap
    // does nothing instead of crashing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** A color the agent named (`#rrggbb` or a name Android knows); null when it is none. */
private fun widgetColor(name: String?): Color? =
    name?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }

@Composable
private fun ListBody(w: ChatWidget.ListWidget) {
    // Ordered lists number from 1, so index 0 shows "1.". Unordered lists use a bullet.
    w.items.forEachIndexed { i, item ->
        val bullet = if (w.ordered) "${i + 1}." else "•"
        // The value follows a dash only when present: label "Revenue" with value "12k" gives "•
        // Revenue — 12k".
        Text("$bullet ${item.label}" + item.value?.let { " — $it" }.orEmpty(), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ProgressBody(w: ChatWidget.Progress) {
    // Each bar value is read as a percentage from 0 to 100: 42.6 shows "43%" and fills the bar to
    // 0.426.
    w.bars.forEach { bar ->
        Text("${bar.label}  ${bar.value.roundToInt()}%", style = MaterialTheme.typography.bodySmall)
        // A missing or unparsable bar colour falls back to the theme's primary colour.
        LinearProgressIndicator(
            progress = { (bar.value / 100).toFloat() }, modifier = Modifier.fillMaxWidth(),
            color = widgetColor(bar.color) ?: MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun KpiBody(w: ChatWidget.Kpi) {
    // Each metric gets its own Column, so metrics stack vertically, not side by side.
    w.metrics.forEach { m ->
        Column {
            Text(m.label, style = MaterialTheme.typography.labelSmall)
            Text(m.value + m.unit?.let { " $it" }.orEmpty(), style = MaterialTheme.typography.titleMedium)
            // Only "up" and "down" get an arrow. The arrow shows only on the delta line, so a
            // trend without a delta shows nothing.
            val arrow = when (m.trend) { "up" -> "▲ "; "down" -> "▼ "; else -> "" }
            if (m.delta != null) Text(arrow + m.delta, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun TimelineBody(w: ChatWidget.Timeline) {
    w.events.forEach { e ->
        Column(Modifier.padding(start = 4.dp)) {
            // The time and status are joined with " · ", and either may be missing. When both are
            // missing, this line is an empty Text.
            Text(listOfNotNull(e.time, e.status).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            Text(e.label, style = MaterialTheme.typography.bodyMedium)
            e.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun ChecklistBody(w: ChatWidget.Checklist) {
    w.items.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null onCheckedChange makes the checkbox display-only; its state comes solely from
            // item.checked.
            Checkbox(checked = item.checked, onCheckedChange = null)
            Text(item.label + item.value?.let { " — $it" }.orEmpty(), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Tiles under the route and markers; where tiles do not load the route and markers still draw. */
@Composable
private fun MapBody(w: ChatWidget.MapWidget) {
    // The context is read here because the onClick lambdas further down are not composable and
    // cannot read LocalContext.
    val context = LocalContext.current
    // Loaded tile bitmaps are keyed by tile URL and start empty again whenever the widget changes.
    // The Canvas reads this state map, so any entry added redraws the map.
    val loaded = remember(w) { mutableStateMapOf<String, ImageBitmap>() }
    // The height is fixed at 200dp. clipToBounds keeps tiles, route and markers that fall past the
    // edge from painting outside the box.
    BoxWithConstraints(Modifier.fillMaxWidth().height(200.dp).clipToBounds()) {
        // These are pixel sizes, the same units as the camera and the tile offsets.
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // The camera is fitted to all marker points plus the route points, along with the widget's
        // centre and zoom. It is recomputed when the widget or size changes, and it may be null.
        val camera = remember(w, width, height) {
            MapMath.camera(w.markers.map { it.longitude to it.latitude } + w.route, width, height, w.centerLng, w.centerLat, w.zoom)
        }
        // The tile list follows the camera and size only. It is empty when there is no camera.
        val tiles = remember(camera, width, height) { camera?.let { MapMath.tiles(it, width, height) }.orEmpty() }
        // The effect restarts, cancelling the previous load, whenever the tile list changes. It is
        // given the same map the Canvas draws from.
        LaunchedEffect(tiles) { loadTiles(tiles, loaded) }
        Canvas(Modifier.fillMaxSize().background(Color(0xFFE8E4DA)).testTag("map")) {
            // Without a camera, only the background colour shows.
            if (camera == null) return@Canvas
            // Tiles not yet in the map are skipped, so they appear one by one as entries arrive.
            // Offsets are rounded to whole pixels.
            tiles.forEach { t -> loaded[MapTiles.url(t)]?.let { drawImage(it, IntOffset(t.offsetX.roundToInt(), t.offsetY.roundToInt())) } }
            fun at(lng: Double, lat: Double) = MapMath.toScreen(lng, lat, camera, width, height).let { Offset(it.first, it.second) }
            // A line needs at least two points. The first point starts the path and each later one
            // extends it.
            if (w.route.size > 1) {
                val path = Path().apply {
                    w.route.forEachIndexed { i, (lng, lat) -> at(lng, lat).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
                }
                drawPath(path, Color(0xFF2563EB), style = Stroke(4.dp.toPx()))
            }
            // A white 8dp circle under a 6dp coloured one leaves a 2dp white ring around each
            // marker.
            w.markers.forEach { m ->
                drawCircle(Color.White, 8.dp.toPx(), at(m.longitude, m.latitude))
                drawCircle(widgetColor(m.color) ?: Color(0xFFDC2626), 6.dp.toPx(), at(m.longitude, m.latitude))
            }
        }
    }
    // The summary and steps sit below the map box, in the card's Column.
    w.routeSummary?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    w.steps.forEachIndexed { i, step -> Text("${i + 1}. $step", style = MaterialTheme.typography.bodySmall) }
    w.markers.forEach { m ->
        TextButton(onClick = { openUrl(context, MapMath.geoUri(m)) }) {
            // Without a label, the marker shows latitude then longitude to four places, so
            // 48.85837, 2.29448 reads "48.8584, 2.2945". The format follows the default locale's
            // decimal separator.
            Text("📍 " + (m.label ?: "%.4f, %.4f".format(m.latitude, m.longitude)) + m.description?.let { " — $it" }.orEmpty())
        }
    }
    // The Directions button appears only when directionsUrl returns a URL.
    MapMath.directionsUrl(w)?.let { url -> TextButton(onClick = { openUrl(context, url) }) { Text("Directions") } }
}

@Composable
private fun CardsBody(w: ChatWidget.Cards) {
    w.cards.forEach { c ->
        Column(Modifier.fillMaxWidth().background(widgetColor(c.color)?.copy(alpha = 0.15f) ?: MaterialTheme.colorScheme.surfaceVariant).padding(8.dp)) {
            Text(listOfNotNull(c.icon, c.title).joinToString(" "), style = MaterialTheme.typography.titleSmall)
            c.body?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun PollBody(w: ChatWidget.Poll) {
    Text(w.question, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    // The total comes from the widget and is not summed from the options. For example, 3 votes of
    // a total of 8 gives a share of 0.375, shown as "38%".
    val total = w.total
    w.options.forEach { o ->
        // No votes yet: every option stands at 0%.
        val share = if (total > 0) o.votes.toFloat() / total else 0f
        Text("${o.label}  ${o.votes} (${(share * 100).roundToInt()}%)", style = MaterialTheme.typography.bodySmall)
        LinearProgressIndicator(progress = { share }, modifier = Modifier.fillMaxWidth())
    }
    // Exactly one vote reads "1 vote"; every other count, including 0, reads "N votes". Closed
    // polls get a prefix.
    Text((if (w.closed) "Closed · " else "") + if (total == 1) "1 vote" else "$total votes", style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun EmailBody(w: ChatWidget.Email) {
    Text(w.subject, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    w.messages.forEach { m ->
        // A collapsed message shows its header only until tapped.
        var open by remember(m) { mutableStateOf(!m.collapsed) }
        // Tapping toggles any message, including ones that started open. The remembered state is
        // keyed by the message, so it resets if the message object changes.
        Column(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 4.dp)) {
            // The arrow and recipients show only when `to` is non-empty. The date line likewise
            // shows only when the date is non-empty.
            Text(m.from + if (m.to.isNotEmpty()) " → ${m.to}" else "", style = MaterialTheme.typography.labelMedium)
            if (m.date.isNotEmpty()) Text(m.date, style = MaterialTheme.typography.labelSmall)
            if (open) Text(m.body, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ImageBody(w: ChatWidget.Image) {
    // The content description prefers alt text over the caption. The trailing lambda shows the alt
    // text, or "Image" when there is none.
    AuthorizedImage(w.url, LocalWidgetImageLoader.current, 240.dp, contentDescription = w.alt ?: w.caption) {
        Text(w.alt ?: "Image", style = MaterialTheme.typography.labelSmall)
    }
    w.caption?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

@Composable
private fun MusicBody(w: ChatWidget.Music) {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Artwork is drawn only when an artwork URL is present, with a note symbol as its trailing
        // content.
        w.artworkUrl?.let { AuthorizedImage(it, LocalWidgetImageLoader.current, 56.dp, contentDescription = w.album) { Text("♪") } }
        Column {
            Text(w.track, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // Missing artist, album or duration values are dropped before joining.
            Text(listOfNotNull(w.artist, w.album, w.duration).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
    }
    // Link buttons keep this fixed order and appear only for non-null links. The row scrolls
    // sideways when the buttons do not fit.
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        listOf("Spotify" to w.links.spotify, "Apple Music" to w.links.appleMusic, "TIDAL" to w.links.tidal, "YouTube Music" to w.links.youtubeMusic)
            .forEach { (name, url) -> if (url != null) TextButton(onClick = { openUrl(context, url) }) { Text(name) } }
    }
}

@Composable
private fun WebpageBody(w: ChatWidget.Webpage) {
    val context = LocalContext.current
    // Without a URL the body draws nothing, leaving only the card's title.
    val url = w.url ?: return
    Text(url, style = MaterialTheme.typography.bodySmall, maxLines = 2)
    OutlinedButton(onClick = { openUrl(context, url) }, content = WidgetViewsComposables.openPageLabel)
}

@Composable
private fun QuoteBody(w: ChatWidget.Quote) {
    Text("“${w.text}”", style = MaterialTheme.typography.bodyMedium, fontStyle = FontStyle.Italic)
    w.attribution?.let { Text("— $it", style = MaterialTheme.typography.labelMedium) }
}

@Composable
private fun TableBody(w: ChatWidget.Table) {
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        // Every cell is a fixed 120dp wide, so header and row cells line up. Wider tables scroll
        // horizontally.
        Row { w.columns.forEach { Text(it, Modifier.width(120.dp).padding(4.dp), fontWeight = FontWeight.SemiBold) } }
        // Each row draws as many cells as it holds, so a short row leaves a gap at its end.
        w.rows.forEach { row -> Row { row.forEach { Text(it, Modifier.width(120.dp).padding(4.dp), style = MaterialTheme.typography.bodySmall) } } }
    }
}

@Composable
private fun ContactBody(w: ChatWidget.Contact) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AuthorizedImage(w.avatar, LocalWidgetImageLoader.current, 48.dp, contentDescription = w.name) {
            // The fallback is the name's first character, uppercased. An empty name gives an empty
            // text.
            Text(w.name.take(1).uppercase(), style = MaterialTheme.typography.titleMedium)
        }
        Column {
            Text(w.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // The role and company line appears only when at least one of the two is set.
            listOfNotNull(w.role, w.company).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall) }
        }
    }
    // A field's icon is prefixed when present, so a field reads either "Phone: 555" or the icon
    // followed by it.
    w.fields.forEach { f -> Text(listOfNotNull(f.icon, "${f.label}: ${f.value}").joinToString(" "), style = MaterialTheme.typography.bodySmall) }
    w.deal?.let { d -> Text("Deal: ${d.name} — ${d.value} (${d.stage})", style = MaterialTheme.typography.bodySmall) }
}
