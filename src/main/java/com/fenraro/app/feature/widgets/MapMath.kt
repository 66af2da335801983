package com.fenraro.app.feature.widgets

import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Pure tile/projection math for the static map view (no Android/Compose — unit-testable). */
object MapMath {
    const val TILE = 256

    data class Camera(val centerLng: Double, val centerLat: Double, val zoom: Int)

    data class Tile(val x: Int, val y: Int, val z: Int, val offsetX: Double, val offsetY: Double)

    /** Web-Mercator projection for [zoom] → global pixel space [0, 256·2^zoom]. */
    fun project(lng: Double, lat: Double, zoom: Int): Pair<Double, Double> {
        /**
         * At zoom 2 the world is 256·4 = 1024 pixels wide.
         */
        val scale = TILE.toDouble() * (1 shl zoom)
        /**
         * Clamping to the Mercator limit keeps tan and ln finite; at ±90 degrees y would be
         * infinite.
         */
        val latRad = lat.coerceIn(-85.05112878, 85.05112878) * Math.PI / 180
        val x = (lng + 180) / 360 * scale
        val y = (1 - ln(tan(latRad) + 1 / cos(latRad)) / Math.PI) / 2 * scale
        return x to y
    }

    /** Inverse Mercator row → latitude (for centring on the vertical mid of a bbox). */
    fun unprojectLat(y: Double, zoom: Int): Double {
        val scale = TILE.toDouble() * (1 shl zoom)
        val n = Math.PI - 2 * Math.PI * y / scale
        return atan(0.5 * (exp(n) - exp(-n))) * (180 / Math.PI)
    }

    /** Resolve a camera (center + zoom). An explicit [centerLng]/[centerLat]/[zoom] override wins; else
     * auto-fit every point in [points] (via project) into ([width], [height]) minus [padding]. */
    fun camera(
        points: List<Pair<Double, Double>>, width: Int, height: Int,
        centerLng: Double? = null, centerLat: Double? = null, zoom: Double? = null, padding: Int = 32,
    ): Camera? {
        if (centerLng != null && centerLat != null && zoom != null) {
            // A full override skips fitting; zoom is truncated, so 12.9 becomes 12, then clamped
            // to 1..17.
            return Camera(centerLng, centerLat, zoom.toInt().coerceIn(1, 17))
        }
        if (points.isEmpty()) {
            return if (centerLng != null && centerLat != null)
                Camera(centerLng, centerLat, (zoom?.toInt() ?: 12).coerceIn(1, 17)) else null
        }
        val minLng = points.minOf { it.first }; val maxLng = points.maxOf { it.first }
        val minLat = points.minOf { it.second }; val maxLat = points.maxOf { it.second }
        val lng = centerLng ?: ((minLng + maxLng) / 2)
        // One point or identical points have no extent to fit, so a fixed zoom of 14 is used
        // instead of the loop.
        if (points.size == 1 || (minLng == maxLng && minLat == maxLat)) {
            return Camera(lng, centerLat ?: minLat, (zoom?.toInt() ?: 14).coerceIn(1, 17))
        }
        // Starts at the closest zoom and steps out until the bbox fits inside the padded area; z
        // stops at 1 even if it never fits.
        var z = 17
        while (z > 1) {
            val (nx, ny) = project(minLng, maxLat, z)
            val (sx, sy) = project(maxLng, minLat, z)
            // North-west corner minus south-east corner, since pixel y grows southward.
            if (sx - nx <= width - 2 * padding && sy - ny <= height - 2 * padding) break
            z--
        }
        val (_, ny) = project(lng, maxLat, z)
        val (_, sy) = project(lng, minLat, z)
        // Centring on the midpoint in pixel space, not in degrees, keeps the bbox visually centred
        // under Mercator.
        val lat = centerLat ?: unprojectLat((ny + sy) / 2, z)
        return Camera(lng, lat, z)
    }

    /** Tiles to draw for [camera] across a Canvas of [width]×[height], with per-tile pixel offset. */
    fun tiles(camera: Camera, width: Int, height: Int): List<Tile> {
        val (cx, cy) = project(camera.centerLng, camera.centerLat, camera.zoom)
        val originX = cx - width / 2.0
        val originY = cy - height / 2.0
        val n = 1 shl camera.zoom
        val out = mutableListOf<Tile>()
        // x may run past 0..n-1 near the antimeridian; those indices are wrapped below while
        // offsets keep the unwrapped position.
        val x0 = floor(originX / TILE).toInt(); val x1 = floor((originX + width) / TILE).toInt()
        // Rows above the pole or below the bottom edge do not exist, so y is clamped instead of
        // wrapped.
        val y0 = maxOf(0, floor(originY / TILE).toInt())
        val y1 = minOf(n - 1, floor((originY + height) / TILE).toInt())
        for (ty in y0..y1) for (tx in x0..x1) {
            // Double modulo maps negatives into range: with n = 4, tx = -1 gives 3.
            val wrappedX = ((tx % n) + n) % n
            out += Tile(wrappedX, ty, camera.zoom, tx * TILE - originX, ty * TILE - originY)
        }
        return out
    }

    /** Project a lng/lat to canvas pixels (for overlays). */
    fun toScreen(lng: Double, lat: Double, camera: Camera, width: Int, height: Int): Pair<Float, Float> {
        val (cx, cy) = project(camera.centerLng, camera.centerLat, camera.zoom)
        val (px, py) = project(lng, lat, camera.zoom)
        return (px - cx + width / 2.0).toFloat() to (py - cy + height / 2.0).toFloat()
    }

    /** Google Maps deep link for [widget]'s destination (last marker/route point), routed in [widget]'s native
     * profile (`driving-traffic`→driving, `cycling`→bicycling, `walking`, `driving`; else no travel mode).
     * Null if no points. */
    fun directionsUrl(widget: ChatWidget.MapWidget): String? {
        // Markers take priority; the route is used only when there are no markers.
        val points = widget.markers.map { it.longitude to it.latitude }.ifEmpty { widget.route }
        val dest = points.lastOrNull() ?: return null
        val mode = when (widget.profile) {
            "cycling" -> "bicycling"; "walking" -> "walking"
            "driving", "driving-traffic" -> "driving"; else -> null
        }
        val sb = StringBuilder("https://www.google.com/maps/dir/?api=1")
        // With a single point the origin is left out, so the link starts from the user's location.
        if (points.size > 1) sb.append("&origin=").append(coord(points.first()))
        sb.append("&destination=").append(coord(dest))
        if (mode != null) sb.append("&travelmode=").append(mode)
        return sb.toString()
    }

    /** `geo:` URI pinning [marker], with its sanitized label as the visible query. */
    fun geoUri(marker: ChatWidget.Marker): String {
        // Keeps letters, digits, spaces and . , ' - only, then caps the label at 60 characters.
        val label = marker.label?.replace(Regex("[^\\p{L}\\p{N} .,'-]"), "")?.take(60)
        val q = "${marker.latitude},${marker.longitude}"
        val name = label?.takeIf { it.isNotBlank() }?.let { "(${it.replace(" ", "+")})" }.orEmpty()
        return "geo:$q?q=$q$name"
    }

    /**
     * URLs want latitude first, while points are stored longitude first.
     */
    private fun coord(p: Pair<Double, Double>) = "${p.second},${p.first}"
}
