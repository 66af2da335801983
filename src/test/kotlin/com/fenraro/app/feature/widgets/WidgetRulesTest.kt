/*
 * Pins down the widget rules by their results. WidgetParser.split separates widget blocks from
 * reply text, ChatWidget.fromJson builds typed widgets and drops out-of-range fields, and MapMath
 * turns a MapWidget into a camera, tiles and outside links.
 */
package com.fenraro.app.feature.widgets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the widget views rest on: splitting a reply, reading widget JSON, and the map's camera, tiles and links. */
class WidgetRulesTest {
    @Test
    fun splitKeepsTheTextAndTakesFencedBlocksElseRawToolArgs() {
        // Both fences are removed but the newlines around them stay: "Before\n", the "\n" between
        // the fences and "\nAfter" leave three newlines in a row.
        val (text, blocks) = WidgetParser.split("Before\n```sharepad\n{\"type\":\"quote\",\"text\":\"Hi\"}\n```\n```present\nnot json\n```\nAfter")
        // A fence that does not decode is no widget, but it leaves the text too.
        assertEquals("Before\n\n\nAfter", text)
        assertEquals(listOf(ChatWidget.Quote(null, "Hi", null)), blocks.map { it.widget })
        // With no fence, the widget_type and data form is read, and data is a quoted JSON string.
        val raw = WidgetParser.split("""widget_type: "webpage" data: "{\"url\":\"https://a.b\"}"""")
        assertEquals("" to ChatWidget.Webpage(null, "https://a.b"), raw.first to raw.second.single().widget)
        assertEquals("plain" to emptyList<ParsedWidgetBlock>(), WidgetParser.split("plain"))
    }

    @Test
    fun fromJsonRoutesOnTheTypeAndDropsWhatIsOutOfRange() {
        assertNull(ChatWidget.fromJson("""{"type":" ","title":"x"}"""))
        // Types match without regard to case, and an unknown type is kept lowercased, so "Gauge"
        // becomes "gauge".
        assertEquals(ChatWidget.Unknown("gauge", "G"), ChatWidget.fromJson("""{"type":"Gauge","title":"G"}"""))
        // Bar values are clamped into 0 to 100, so 130 gives 100 and -5 gives 0.
        assertEquals(listOf(100.0, 0.0), (ChatWidget.fromJson("""{"type":"PROGRESS","bars":[{"value":130},{"value":-5}]}""") as ChatWidget.Progress).bars.map { it.value })
        val map = ChatWidget.fromJson("""{"type":"map","zoom":30,"center_lng":200,"center_lat":10,
            "markers":[{"longitude":10,"latitude":120},{"longitude":"13.4","latitude":52.5,"label":"A"}],
            "route_geometry":{"coordinates":[[1,2,99],[3],"x",[4,5]]}}""") as ChatWidget.MapWidget
        assertEquals(listOf(null, null, 10.0), listOf(map.zoom, map.centerLng, map.centerLat))
        assertEquals(listOf("A"), map.markers.map { it.label })
        // A route point keeps its first two numbers, so [1,2,99] gives (1,2), while [3] and "x"
        // are skipped.
        assertEquals(listOf(1.0 to 2.0, 4.0 to 5.0), map.route)
        val table = ChatWidget.fromJson("""{"type":"table","columns":["a",{"label":"b"}],"rows":[["1",null],"2"]}""") as ChatWidget.Table
        // A null cell becomes "" and a bare string row becomes a one-cell row, not padded to the
        // column count.
        assertEquals(listOf("a", "b") to listOf(listOf("1", ""), listOf("2")), table.columns to table.rows)
        val list = ChatWidget.fromJson("""{"type":"checklist","items":["x",{"label":"y","checked":"true"},[1]]}""") as ChatWidget.Checklist
        assertEquals(listOf(ChatWidget.Item("x"), ChatWidget.Item("y", null, true)), list.items)
        assertNull((ChatWidget.fromJson("""{"type":"contact","deal":"big"}""") as ChatWidget.Contact).deal)
    }

    @Test
    fun cameraFitsOrFollowsTheOverrideAndTilesWrapAcrossTheAntimeridian() {
        // An override centre with no points is used as given, and zoom 21.9 comes out as 17.
        assertEquals(MapMath.Camera(1.0, 2.0, 17), MapMath.camera(emptyList(), 256, 256, 1.0, 2.0, 21.9))
        assertEquals(MapMath.Camera(5.0, 6.0, 14), MapMath.camera(listOf(5.0 to 6.0), 256, 256))
        assertNull(MapMath.camera(emptyList(), 256, 256, centerLng = 1.0))
        // A degree is 182 px at zoom 8 and 364 at 9: only from 8 out do both fit 300 px less 2 × 32 padding.
        assertEquals(8, MapMath.camera(listOf(0.0 to 0.0, 1.0 to 1.0), 300, 300)!!.zoom)
        val tiles = MapMath.tiles(MapMath.Camera(180.0, 85.0, 1), 256, 256)
        // At zoom 1 the centre lies on the world's right edge, so the column past that edge wraps
        // round to 0.
        assertEquals(setOf(0, 1), tiles.map { it.x }.toSet())
        assertEquals(setOf(0), tiles.map { it.y }.toSet())
    }

    @Test
    fun directionsPreferMarkersAndGeoLabelsAreCleaned() {
        fun map(markers: List<ChatWidget.Marker>, route: List<Pair<Double, Double>>, profile: String?) =
            ChatWidget.MapWidget(null, null, null, null, markers, route, null, profile, emptyList())
        val m = ChatWidget.Marker(13.4, 52.5, "Café <b>&</b> Bar", null, null)
        // Markers win over the route, the destination is written lat,lng, and driving-traffic maps
        // to driving.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=52.5,13.4&travelmode=driving",
            MapMath.directionsUrl(map(listOf(m), listOf(0.0 to 0.0, 1.0 to 1.0), "driving-traffic")))
        // Without markers, the route's two ends become origin and destination, and an unknown
        // profile adds no travelmode.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=0.0,0.0&destination=1.0,1.0",
            MapMath.directionsUrl(map(emptyList(), listOf(0.0 to 0.0, 1.0 to 1.0), "flying")))
        assertNull(MapMath.directionsUrl(map(emptyList(), emptyList(), null)))
        // Angle brackets, slashes and & are removed from the label and spaces become +, so the two
        // tags leave "bb".
        assertEquals("geo:52.5,13.4?q=52.5,13.4(Café+bb+Bar)", MapMath.geoUri(m))
    }
}
