/*
 * Tests the appearance settings: ThemeManager keeps a mode and a palette per workspace and syncs
 * them with the user's preferences on the server. theme() reads the stored "theme" object, which
 * the assertions check. The first test picks options on AppearanceScreen and waits for the
 * debounced save. The second test uses a controllable clock and compares local and server
 * updatedAt values, checking which side wins and that unknown keys survive the round trip.
 */
package com.fenraro.app.feature.settings

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.feature.profile.SignedIn
import com.fenraro.app.feature.profile.await
import com.fenraro.stub.StandInServer
import com.fenraro.stub.profileData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The appearance page: mode and palette per workspace, synced with /users/me/preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppearanceTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val me = SignedIn(server, scope, "ada@example.com")

    @After fun tearDown() { scope.cancel(); server.close() }

    /**
     * This returns null when the user has no preferences or no theme entry yet.
     */
    private fun theme() = server.profileData.preferences[me.user.id]?.get("theme")?.jsonObject

    @Test
    fun pickingModeAndPaletteForAWorkspaceIsSavedToTheServer() {
        // A 50 ms debounce lets the save reach the server quickly, and await polls until it has.
        val manager = ThemeManager(InMemoryKeyValueStore(), me.api, scope, { true }, { me.user.id }, saveDebounceMs = 50)
        manager.setActiveWorkspace("acme")
        rule.setContent { AppearanceScreen(manager, onBack = {}) }
        rule.onNodeWithText("Dark").performClick()
        rule.onNodeWithText("Atmosphere").performScrollTo().performClick()
        // The Dark mode shows up as forcedDark being true.
        assertEquals(true, manager.state.value.forcedDark)
        assertEquals("atmosphere", manager.state.value.palette.id)
        // The save is debounced, so the test waits for the workspace entry to reach the server.
        rule.await { theme()?.get("themeByWorkspace")?.jsonObject?.get("acme") != null }
        assertEquals("dark", theme()!!["mode"]!!.jsonPrimitive.content)
        assertEquals("atmosphere", theme()!!["themeByWorkspace"]!!.jsonObject["acme"]!!.jsonPrimitive.content)

        // Another workspace keeps its own (default) palette.
        manager.setActiveWorkspace("other")
        // Switching to a workspace with no saved choice falls back to the default palette.
        assertEquals(ThemeManager.DEFAULT_THEME_ID, manager.state.value.palette.id)
    }

    @Test
    fun aNewerChoiceOnTheServerWinsAndUnknownKeysAreKept() = runBlocking {
        var now = 1_000L
        val local = ThemeManager(InMemoryKeyValueStore(), me.api, scope, { true }, { me.user.id }, nowMillis = { now })
        // This local choice is stamped at time 1000.
        local.setMode(AppearanceMode.LIGHT)
        server.profileData.preferences[me.user.id] = buildJsonObject {
            put("theme", buildJsonObject {
                // The server's copy is stamped 2000, which is newer, and it carries a sidebarWidth
                // key that the manager does not model.
                put("v", 2); put("mode", "dark"); put("updatedAt", 2_000.0); put("sidebarWidth", 280)
                put("themeByWorkspace", buildJsonObject { put("*", "atmosphere") })
            })
        }
        local.syncWithServer()
        assertEquals(AppearanceMode.DARK, local.state.value.mode)
        // No workspace was made active, and the "*" entry is the palette the test expects to
        // apply.
        assertEquals("atmosphere", local.state.value.palette.id)

        // Local is now stamped 3000, which is newer than the server's 2000.
        now = 3_000
        local.setMode(AppearanceMode.SYSTEM)
        local.syncWithServer() // local is newer now: pushed back, with the extra key echoed
        assertEquals("system", theme()!!["mode"]!!.jsonPrimitive.content)
        // sidebarWidth is still 280 after the push, so keys the manager does not know are kept
        // rather than dropped.
        assertEquals(280, theme()!!["sidebarWidth"]!!.jsonPrimitive.content.toInt())
    }
}
