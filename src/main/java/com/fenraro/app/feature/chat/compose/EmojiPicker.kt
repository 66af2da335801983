/*
 * Defines the emoji catalog and shows it as a grid in a bottom sheet. The catalog is one
 * space-separated string split into entries, with blanks dropped. The sheet sizes a
 * LazyVerticalGrid by the catalog's length and draws each index through a remembered EmojiGridItem
 * built from the catalog and onPick. EmojiCell is a 44 dp tappable box for a single emoji.
 */
package com.fenraro.app.feature.chat.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The picker's catalog: faces, hands, hearts, objects and symbols. */
val EMOJI_CATALOG: List<String> = (
    "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 🤨 🧐 🤓 😎 🤩 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 🥵 🥶 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 🤥 😶 😐 😑 😬 🙄 😯 😦 😧 😮 😲 🥱 😴 🤤 😪 😵 🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕 " +
        "👍 👎 👌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 👏 🙌 👐 🤲 🤝 🙏 💪 " +
        "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 💯 💥 💫 💬 👀 🔥 ✨ 🎉 🎊 🎁 🏆 🚀 ⭐ 🌟 ☀️ 🌈 ☕ 🍕 🍺 🍻 " +
        "✅ ☑️ ✔️ ❌ ❎ ➕ ➖ ❓ ❗ ⚠️ 🚫 ⛔ 🔔 📌 📎 📝 📅 💡 🔒 🔑 🛠️ 🐛 📈 📉"
    ).split(' ').filter { it.isNotBlank() }

/** The full emoji catalog in a sheet; picking one closes the sheet through the caller. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmojiPickerSheet(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Rebuilt only when onPick changes, so recomposition reuses the same item renderer.
    val item = remember(onPick) { EmojiGridItem(EMOJI_CATALOG, onPick) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Adaptive 44 dp columns fit as many cells across as the width allows, matching the 44 dp
        // cell size; height is capped at 420 dp and the grid scrolls beyond that.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(44.dp),
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(8.dp),
        ) {
            // Items are addressed by index from zero to catalog size minus one, and item is
            // invoked with the grid item scope and that index.
            items(EMOJI_CATALOG.size, contentType = EmojiContentType({ _: String -> "emoji" }, EMOJI_CATALOG)) { item(this, it) }
        }
    }
}

/** One tappable emoji. */
@Composable
fun EmojiCell(emoji: String, onSelect: (String) -> Unit) {
    // onClickLabel gives accessibility services the emoji as the click action's label; a tap
    // passes the emoji to onSelect.
    Box(Modifier.size(44.dp).clickable(onClickLabel = emoji) { onSelect(emoji) }, contentAlignment = Alignment.Center) {
        Text(emoji, style = MaterialTheme.typography.titleLarge)
    }
}
