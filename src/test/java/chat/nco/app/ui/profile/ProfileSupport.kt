package chat.nco.app.ui.profile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.start.StartSupport.app
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.flow.MutableStateFlow

/** What the profile and locks tests share. */
object ProfileSupport {
    /** Main screen → profile & settings, by the chats header (avatar and app name). */
    fun ComposeTestRule.openProfile() {
        waitForText("GAPPORA")
        onNodeWithText("GAPPORA").performClick()
        waitForText("Profile & Settings", substring = true)
    }

    /** Scrolls the screen's list to the row holding [text] (a row low in a tall item too), then taps it. */
    fun ComposeTestRule.tapInList(text: String, substring: Boolean = false) {
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = substring))
        onNodeWithText(text, substring = substring).performScrollTo().performClick()
    }

    /** The [control] (a switch unless told) on the same row as [title]; the row carries no semantics. */
    fun ComposeTestRule.controlBeside(title: String, control: SemanticsMatcher = isToggleable()): SemanticsNodeInteraction {
        if (onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty()) {
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        } else {
            onNodeWithText(title).performScrollTo()
        }
        val row = onNodeWithText(title).fetchSemanticsNode().boundsInRoot
        val controls = onAllNodes(control).fetchSemanticsNodes()
        val index = controls.indices.minByOrNull { kotlin.math.abs(controls[it].boundsInRoot.center.y - row.center.y) }
        return onAllNodes(control)[checkNotNull(index) { "nothing beside $title" }]
    }

    /**
     * A restart: the last save reaches disk (on the repository's save thread), the new process
     * starts from the repository's defaults ([defaults]: its private flows' names and first
     * values), and startup reads the disk back.
     */
    fun restartRepository(vararg defaults: Pair<String, Any>) {
        fun field(name: String) = DemoDataRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        DemoDataRepository.flushPendingPersist()
        (field("persistenceExecutor") as ExecutorService).submit {}.get()
        @Suppress("UNCHECKED_CAST")
        for ((name, value) in defaults) (field(name) as MutableStateFlow<Any>).value = value
        DemoDataRepository.initialize(app)
    }

    /** Names the server finds for [account]'s search [q]. */
    fun searchNames(h: StandInHarness, account: StandInHarness.Account, q: String): List<String> =
        h.call("GET", "/api/users/search?q=$q", account.token).second.getAsJsonArray("users")
            .map { it.asJsonObject["username"].asString }
}
