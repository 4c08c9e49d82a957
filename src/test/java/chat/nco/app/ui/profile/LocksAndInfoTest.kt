/*
 * Covers the locked-chats folder, its password and timeout settings, the contact profile and group
 * info, all driven through MainActivity under Robolectric against a StandInHarness server. Ravi
 * signs in on the harness before Asha signs in on the app. Every chat is cleared from the
 * process-wide repository, so titles like "Ravi" and "Cricket" match only this test's rows.
 * LockedChatsManager keeps global state (password, auth mode, failed attempts, unlocked flag).
 * Tests set it directly before launching, and tearDown relocks the folder after each one. Results
 * are read on screen, in the window's FLAG_SECURE bit, in LockedChatsManager's flows and on the
 * server through REST.
 */
package chat.nco.app.ui.profile

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.profile.ProfileSupport.controlBeside
import chat.nco.app.ui.status.StatusSupport.directChat
import chat.nco.app.ui.profile.ProfileSupport.openProfile
import chat.nco.app.ui.profile.ProfileSupport.searchNames
import chat.nco.app.ui.profile.ProfileSupport.tapInList
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.start.StartSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Locked chats and their settings, the contact profile and group info, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LocksAndInfoTest {
    /**
     * An empty rule launches no activity; each test calls launch() once its server and lock state
     * are ready.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    private lateinit var ravi: StandInHarness.Account
    private var scenario: ActivityScenario<MainActivity>? = null
    private val myPhone = "+91 98765 43210"

    @Before
    fun setUp() {
        h = StandInHarness()
        StartSupport.grantAllPermissions()
        // Here Ravi's name is plain "Ravi", so chat titles and labels such as "Block Ravi (ब्लॉक
        // करें)" can be matched exactly.
        ravi = h.signIn("Ravi", "+91 91234 56789")
        StartSupport.signIn(h, "Asha", myPhone)
        // Chats an earlier test left in the (process-wide) repository would share these titles.
        DemoDataRepository.deleteChats(DemoDataRepository.chats.value.map { it.id }.toSet())
    }

    @After
    fun tearDown() {
        // LockedChatsManager is a single object shared across tests, so the folder is relocked
        // whatever state the test ended in.
        LockedChatsManager.lockFolder()
        scenario?.close()
        h.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Sends a back press through the activity's OnBackPressedDispatcher inside onActivity. It
     * throws if no activity has been launched.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Chat list → the chat [title] → "View Contact", which opens the contact profile or group info. */
    private fun openInfo(title: String) {
        // Waits for the row first, so the click cannot land on a list that has not loaded yet.
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("View Contact").performClick()
    }

    /**
     * createGroup answers through a callback. A null id becomes "failed", so the first await ends
     * either way. On failure the second await then times out, because no chat has that id.
     */
    private fun groupWithRavi(): String {
        var groupId: String? = null
        DemoDataRepository.createGroup("Cricket", listOf(ravi.userId)) { groupId = it ?: "failed" }
        await("group created") { groupId != null }
        await("group listed") { DemoDataRepository.chats.value.any { it.id == groupId } }
        return groupId!!
    }

    /**
     * Returns member ids as the server reports them to [account], read from conversation.members.
     */
    private fun memberIds(account: StandInHarness.Account, groupId: String): List<String> =
        h.call("GET", "/api/conversations/$groupId", account.token).second.getAsJsonObject("conversation")
            .getAsJsonArray("members").map { it.asJsonObject["user_id"].asString }

    @Test
    fun aLockedChatLeavesTheListAndOpensInTheFolderAfterTheRightPassword() {
        // directChat returns the conversation id, used to check the lock in the repository.
        val chatId = directChat(h, ravi, myPhone)
        // The password and app-password mode are set before launch, so the folder asks for "4321".
        LockedChatsManager.setAppPassword("4321")
        LockedChatsManager.setAuthMode(LockedChatsManager.AUTH_MODE_APP_PASSWORD)
        launch()
        openInfo("Ravi")
        // The lock toggle sits low on the profile and is scrolled into view before the click.
        compose.onNodeWithText("Chat Lock (चैट लॉक)").performScrollTo().performClick()
        assertTrue(DemoDataRepository.isChatLocked(chatId))
        // Two presses: profile back to the chat, then chat back to the list.
        back()
        back()

        compose.waitForText("Locked Chats")
        // The locked chat leaves the main list; only the Locked Chats entry leads to it.
        compose.onAllNodesWithText("Ravi").assertCountEquals(0)
        compose.onNodeWithText("Locked Chats").performClick()
        // The wrong password "0000" counts one failure, and the message shows 4 remaining: 1 used
        // plus 4 left makes five tries.
        compose.onNodeWithText("Gappora Master Password").performTextInput("0000")
        compose.onNodeWithText("UNLOCK VAULT").performClick()
        assertEquals(1, LockedChatsManager.failedAttempts.value)
        compose.onNodeWithText("Incorrect password (4 attempts remaining)").assertExists()

        // The field still holds "0000", so its text is replaced rather than typed after it.
        compose.onNode(hasText("Gappora Master Password") and hasSetTextAction()).performTextReplacement("4321")
        compose.onNodeWithText("UNLOCK VAULT").performClick()
        compose.waitForText("Ravi")
        // A correct password resets the failure count to 0.
        assertEquals(0, LockedChatsManager.failedAttempts.value)
        // The folder keeps screenshots out while it shows.
        scenario!!.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
    }

    /** Ravi's chat, locked, in the folder unlocked with the app password. */
    private fun openUnlockedFolder() {
        // Here the chat is locked through the repository rather than the profile, before the
        // activity starts.
        DemoDataRepository.toggleLockChat(directChat(h, ravi, myPhone))
        LockedChatsManager.setAppPassword("4321")
        LockedChatsManager.setAuthMode(LockedChatsManager.AUTH_MODE_APP_PASSWORD)
        launch()
        compose.waitForText("Locked Chats")
        compose.onNodeWithText("Locked Chats").performClick()
        compose.onNodeWithText("Gappora Master Password").performTextInput("4321")
        compose.onNodeWithText("UNLOCK VAULT").performClick()
        compose.waitForText("Ravi")
    }

    /**
     * Reads the flag inside onActivity and returns whether FLAG_SECURE is set on the window.
     * Kotlin's infix "and" binds tighter than "!=", so the mask is applied first.
     */
    private fun isSecure(): Boolean {
        var secure = false
        scenario!!.onActivity { secure = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        return secure
    }

    @Test
    fun leavingTheFolderReturnsToTheChatList() {
        openUnlockedFolder()
        // Leaving the folder returns to the chat list, recognised by the text "Calls". It must
        // also relock the folder.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Calls")
        assertFalse(LockedChatsManager.isFolderUnlocked.value)
    }

    @Test
    fun aLockedChatOpenedFromTheFolderStaysSecureAndTheFolderToo() {
        openUnlockedFolder()
        compose.onNodeWithText("Ravi").performClick()
        // The chat counts as open once the composer's editable field exists.
        compose.waitUntil(8_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(isSecure())
        // Back from the chat lands in the folder, which must still keep FLAG_SECURE.
        back()
        compose.waitForText("Locked Chats")
        assertTrue(isSecure())
    }

    @Test
    fun anOpenLockedChatClosesWhenTheFolderRelocksInTheBackground() {
        openUnlockedFolder()
        compose.onNodeWithText("Ravi").performClick()
        compose.waitUntil(8_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Dropping to CREATED stops the activity, and RESUMED starts and resumes it again, as a
        // trip to the background does.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        // After the relock, the open locked chat is closed to the list: no row for Ravi remains
        // and the window is no longer secure.
        compose.waitForText("Calls")
        compose.onAllNodesWithText("Ravi").assertCountEquals(0)
        assertFalse(isSecure())
    }

    @Test
    fun settingsSetAndChangeThePasswordAndTheTimeout() {
        launch()
        compose.openProfile()
        compose.tapInList("Security Hub (सुरक्षा केंद्र)")
        compose.onNodeWithText("How Locked Chats Protect You").performClick()
        compose.waitForText("Set App Password")

        // The first confirmation differs by one digit (2468 against 2469) and must show the
        // mismatch message. Then only the confirm field is replaced.
        compose.onNodeWithText("Set App Password").performClick()
        compose.onNodeWithText("New Password").performTextInput("2468")
        compose.onNodeWithText("Confirm Password").performTextInput("2469")
        compose.onNodeWithText("Confirm").performClick()
        compose.onNodeWithText("Passwords must match correctly.").assertExists()
        compose.onNode(hasText("Confirm Password") and hasSetTextAction()).performTextReplacement("2468")
        compose.onNodeWithText("Confirm").performClick()
        assertTrue(LockedChatsManager.isPasswordSet.value)

        compose.onNodeWithText("Change App Password").performClick()
        compose.onNodeWithText("New Password").performTextInput("9753")
        compose.onNodeWithText("Confirm Password").performTextInput("9753")
        compose.onNodeWithText("Confirm").performClick()
        // After the change the old password must fail and the new one succeed. Any result other
        // than Success counts as failure.
        assertFalse(LockedChatsManager.verifyAppPassword("2468") is LockedChatsManager.PasswordVerificationResult.Success)
        assertTrue(LockedChatsManager.verifyAppPassword("9753") is LockedChatsManager.PasswordVerificationResult.Success)

        // The 5-minute option is the selectable control beside its label. Choosing it sets
        // lockTimeoutMs to TIMEOUT_5_MIN.
        compose.controlBeside("After 5 Minutes", isSelectable()).performClick()
        assertEquals(LockedChatsManager.TIMEOUT_5_MIN, LockedChatsManager.lockTimeoutMs.value)
    }

    @Test
    fun blockingAContactFromTheProfileReachesTheServer() {
        directChat(h, ravi, myPhone)
        launch()
        openInfo("Ravi")
        // The block label includes the contact's name and is scrolled into view first.
        compose.onNodeWithText("Block Ravi (ब्लॉक करें)").performScrollTo().performClick()
        // Ravi no longer finds Asha: the server holds the block.
        await("blocked on the server") { "Asha" !in searchNames(h, ravi, "Asha") }

        // The same button now reads Unblock, and Ravi's search for Asha must find her again.
        compose.onNodeWithText("Unblock Ravi (अनब्लॉक करें)").performScrollTo().performClick()
        await("unblocked on the server") { "Asha" in searchNames(h, ravi, "Asha") }
    }

    @Test
    fun aMemberAddedInGroupInfoShowsForTheOtherMember() {
        // Priya is on the server but not in the group. The repository's directory must list her
        // before the add-members picker can show her.
        val priya = h.signIn("Priya", "+91 99887 76655")
        val groupId = groupWithRavi()
        DemoDataRepository.refreshGapporaContacts()
        await("directory loaded") { DemoDataRepository.gapporaDirectoryContacts.value.any { it.userId == priya.userId } }
        launch()
        openInfo("Cricket")
        compose.tapInList("Add Members")
        compose.onNodeWithText("Priya").performClick()
        // The button reads "Add 1" once one contact is picked, counting the selection.
        compose.onNodeWithText("Add 1").performClick()

        // Checked first from Ravi's side on the server, then on screen.
        await("Ravi sees Priya in the group") { priya.userId in memberIds(ravi, groupId) }
        // The member list reloads with her.
        compose.waitUntil(8_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Priya")) }.isSuccess }
    }

    @Test
    fun leavingAGroupRemovesIt() {
        val groupId = groupWithRavi()
        launch()
        openInfo("Cricket")
        // The exit row's text is matched as a substring.
        compose.tapInList("Exit Group", substring = true)
        compose.onNodeWithText("Exit").performClick()

        // The group must leave the repository, and Ravi's server view must no longer list the app
        // user among the members.
        await("left the group") { DemoDataRepository.chats.value.none { it.id == groupId } }
        assertFalse(GapporaLiveClient.currentUserId in memberIds(ravi, groupId))
        // Back on the chat list, without the group.
        compose.waitForText("GAPPORA")
        compose.onAllNodesWithText("Cricket").assertCountEquals(0)
    }
}
