package com.fenraro.app.feature.widgets

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

/** Fetch the given tiles into [loaded] (cache-first), keyed by tile URL. */
internal suspend fun loadTiles(
    tiles: List<MapMath.Tile>,
    loaded: SnapshotStateMap<String, ImageBitmap>,
) {
    // Tiles load one after another; a tile that fails is simply left out of loaded.
    for (t in tiles) {
        // Cache first; only tiles not cached yet are loaded.
        val img = MapTiles.cached(t) ?: MapTiles.load(t)
        if (img != null) loaded[MapTiles.url(t)] = img
    }
}
