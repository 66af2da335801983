package com.fenraro.app.feature.studio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.CenteredMessage
import com.fenraro.app.ui.SectionLabel

// Stateless composable lambdas shared by the studio screen.
internal object StudioScreenLabels {

    /**
     * Two stacked texts form a header card. The 16.dp padding sits on the inner Column, so the
     * spacing applies inside whatever container passes the ColumnScope receiver.
     */
    internal val `lambda$-1252913868`: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "\ud83c\udfd7\ufe0f  Build an app with AI",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Describe your idea \u2014 the build agent codes and deploys it",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * This spinner takes a LazyItemScope receiver, so it can only be used as a lazy list item. Its
     * 16.dp padding keeps it clear of neighbouring rows.
     */
    internal val `lambda$1343661370`: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(Modifier.padding(16.dp))
    }

    /**
     * RowScope lambdas fit the content slot of a Row-based container such as a button. The label
     * text is the whole content.
     */
    internal val `lambda$2135797225`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    /**
     * This is the empty state for the app list, shown as a lazy item.
     */
    internal val `lambda$1804114242`: @Composable LazyItemScope.() -> Unit = {
        CenteredMessage("No apps yet", "Create your first app with the build agent")
    }

    /**
     * Several separate "Cancel" and "Roll back" values hold identical content. Each is used at its
     * own call site, so changing one label leaves the others unchanged.
     */
    internal val `lambda$-41962985`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambdas with no receiver fit plain slots such as a dialog title or a text-field label or
     * placeholder.
     */
    internal val `lambda$441044636`: @Composable () -> Unit = {
        Text("New app")
    }

    internal val `lambda$-341138131`: @Composable () -> Unit = {
        Text("App name (optional)")
    }

    internal val `lambda$1221242916`: @Composable () -> Unit = {
        Text("What should the agent build?")
    }

    internal val `lambda$473623806`: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val `lambda$359707424`: @Composable RowScope.() -> Unit = {
        Text("Open build chat")
    }

    internal val `lambda$527410761`: @Composable () -> Unit = {
        Text("e.g. Add a dark mode toggle")
    }

    internal val `lambda$1420668480`: @Composable RowScope.() -> Unit = {
        Text("Send")
    }

    internal val `lambda$-1401869028`: @Composable RowScope.() -> Unit = {
        Text("Reset agent")
    }

    internal val `lambda$671185512`: @Composable () -> Unit = {
        Text("Reset build agent?")
    }

    /**
     * This body text states that resetting creates a new agent and conversation while the old chat
     * is kept. Keep it in line with what the reset action really does.
     */
    internal val `lambda$1750727559`: @Composable () -> Unit = {
        Text("A fresh agent and conversation are created for this app. The old agent's chat stays in your DMs.")
    }

    internal val `lambda$240340751`: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    internal val `lambda$-1895542451`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1826211076`: @Composable RowScope.() -> Unit = {
        Text("Change access")
    }

    /**
     * Destructive actions take their color from the theme's error color. The other labels keep the
     * default color.
     */
    internal val `lambda$-1932078413`: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$65670028`: @Composable RowScope.() -> Unit = {
        Text("Edit environment")
    }

    internal val `lambda$-1666069340`: @Composable RowScope.() -> Unit = {
        Text("Upload")
    }

    internal val `lambda$270573887`: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$774179497`: @Composable RowScope.() -> Unit = {
        Text("Edit public routes")
    }

    internal val `lambda$-216664325`: @Composable RowScope.() -> Unit = {
        Text("Redeploy")
    }

    internal val `lambda$260535230`: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }

    internal val `lambda$2070209575`: @Composable RowScope.() -> Unit = {
        Text("Start")
    }

    internal val `lambda$431153593`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Section headers are lazy items, and the top padding separates them from the item above.
     */
    internal val `lambda$1971394859`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Previews", Modifier.padding(top = 8.dp))
    }

    internal val `lambda$-95687306`: @Composable RowScope.() -> Unit = {
        Text("Promote")
    }

    internal val `lambda$1956353966`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Deploy history", Modifier.padding(top = 8.dp))
    }

    /**
     * This spinner has a fixed 20.dp size rather than padding, which keeps it small inside the
     * deploy-history section.
     */
    internal val `lambda$659208942`: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(Modifier.size(20.dp))
    }

    internal val `lambda$89255525`: @Composable LazyItemScope.() -> Unit = {
        Text("No deploys yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val `lambda$1427160855`: @Composable RowScope.() -> Unit = {
        Text("Roll back")
    }

    internal val `lambda$-1021277740`: @Composable LazyItemScope.() -> Unit = {
        Text("No commits", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val `lambda$-1015639498`: @Composable RowScope.() -> Unit = {
        Text("Roll back")
    }

    internal val `lambda$-543299852`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-1795260849`: @Composable () -> Unit = {
        Text("Roll back?")
    }

    internal val `lambda$348259429`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-599792537`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This message promises that persistent data survives deletion. Change it together with the
     * delete behaviour.
     */
    internal val `lambda$-590810899`: @Composable () -> Unit = {
        Text("This stops and removes the app. Persistent data will be preserved.")
    }

    internal val `lambda$-608203265`: @Composable RowScope.() -> Unit = {
        Text("Copy curl")
    }
}
