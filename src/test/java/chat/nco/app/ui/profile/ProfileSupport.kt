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
import chat.nco.app.server.StandInHarness
import chat.nco.app.ui.chats.ChatsSupport.waitForText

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

    /** Names the server finds for [account]'s search [q]. */
    fun searchNames(h: StandInHarness, account: StandInHarness.Account, q: String): List<String> =
        h.call("GET", "/api/users/search?q=$q", account.token).second.getAsJsonArray("users")
            .map { it.asJsonObject["username"].asString }
}
