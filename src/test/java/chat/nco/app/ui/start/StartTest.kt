/*
 * Runs MainActivity from a cold start through onboarding to the main screen, then checks the
 * bottom tabs, chat-list filters, search and selection actions against a local harness server.
 * Some tests tap through onboarding, first pointing the app at the harness with the phone step's
 * Change link. Others sign in through the repository and launch straight onto the main screen.
 * Several seed server data as a second account, a direct chat with an unread message and a group,
 * and refresh the repository's conversations before launching. tearDown puts the SIM slot back to
 * 1, closes the activity and harness and drains the main looper, because the repository singleton
 * survives between tests.
 */
package chat.nco.app.ui.start

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.SecureStorageManager
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.chats.ChatsSupport.sendWire
import chat.nco.app.ui.start.StartSupport.app
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.status.StatusSupport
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
import org.robolectric.shadows.ShadowToast

/** The app's start, onboarding and the main screen, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Finds the compose content of whatever activity launch() starts; no node can be queried
     * before that.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    /**
     * Null until launch(); tearDown closes it only when set.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        h = StandInHarness()
    }

    @After
    fun tearDown() {
        // Only the SIM tests change the slot; restoring it keeps later tests on slot 1.
        if (DemoDataRepository.activeSimSlot.value != 1) DemoDataRepository.setActiveSimSlot(1)
        scenario?.close()
        h.close()
        // Runs main-looper work posted by the closes so it does not run during the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch() {
        // Launches with whatever the repository holds: onboarding shows unless the test signed in
        // first.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Onboarding step 0 with the server pointed at the stand-in through "Change". */
    private fun openPhoneStepOnStandIn() {
        launch()
        compose.onNodeWithText("Enter your phone number").assertExists()
        // The Change link opens the server URL dialog; the harness URL is saved there so the OTP
        // request goes to it.
        compose.onNodeWithText("Change").performScrollTo().performClick()
        compose.onNode(hasText("Server URL") and hasSetTextAction()).performTextReplacement(h.server.url)
        compose.onNodeWithText("Save").performClick()
        // The step's server line confirms the save before a number is entered.
        compose.waitForText("Server: ${h.server.url}")
    }

    private fun requestCodeFor(phone: String): String {
        // Replacement clears any number a SIM filled in.
        compose.onNodeWithText("Phone number").performTextReplacement(phone)
        // onNode requires exactly one match, so the phone step must hold a single toggleable
        // control, which is tapped before Continue.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        // The screen shows the harness's code after the prefix; stripping it turns "Code: 123456"
        // into "123456".
        compose.waitForText("Code: ", substring = true)
        return compose.onNodeWithText("Code: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("Code: ")
    }

    /** Onboarding by taps on the stand-in (number, code, name, then [onProfile]'s taps) up to its SIM binding step. */
    private fun onboardToSimBinding(onProfile: () -> Unit = {}) {
        openPhoneStepOnStandIn()
        val code = requestCodeFor("9876543210")
        compose.onNodeWithText("6-digit OTP").performTextInput(code)
        compose.onNodeWithText("Verify").performScrollTo().performClick()
        compose.waitForText("Your profile")
        compose.onNodeWithText("Full name").performTextInput("Asha")
        // Runs on the profile step, before Get Started, so a caller can change profile fields
        // there.
        onProfile()
        compose.onNodeWithText("Get Started").performScrollTo().performClick()
        // Stops on the SIM binding step; callers choose which SIM to bind.
        compose.waitForText("Bind SIM")
    }

    /** Signed in with two chats of Ravi's making: a direct chat holding his unread message, and his group Cricket. */
    private fun signInWithRaviAndHisGroup(): String {
        StartSupport.signIn(h, "Asha", "+91 98765 43210")
        // Deletes the chats the repository already holds, so the list starts from what this helper
        // creates.
        DemoDataRepository.deleteChats(DemoDataRepository.chats.value.map { it.id }.toSet())
        // The suffix is nanoTime modulo 100000 (0 to 99999), so the second account's name varies
        // between calls.
        val ravi = h.signIn("Ravi ${System.nanoTime() % 100_000}", "+91 91234 56789")
        StatusSupport.directChat(h, ravi, "+91 98765 43210")
        val chat = DemoDataRepository.chats.value.first { it.peerUserId == ravi.userId }
        // The second account creates the group with the signed-in user as the listed member.
        h.call("POST", "/api/conversations", ravi.token, """{"title":"Cricket","member_user_ids":["${GapporaLiveClient.currentUserId}"]}""")
        val peer = h.Peer(ravi.token)
        // One message into the direct chat gives it an unread count.
        peer.sendWire(chat.id, "m-1", WireMessage(text = "kal match hai"))
        // Pulls the new group from the server; the await below polls until both changes reach the
        // repository.
        DemoDataRepository.fetchServerConversations()
        await("group and unread message") {
            DemoDataRepository.chats.value.any { it.title == "Cricket" } && DemoDataRepository.chats.value.first { it.id == chat.id }.unreadCount > 0
        }
        peer.close()
        // Returns the direct chat's title, which callers use to find its row.
        return chat.title
    }

    /**
     * True when at least one node has exactly this text; unlike assertExists, none or several
     * matches do not fail.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A long press starts selection mode in the chat list.
     */
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun firstStartShowsOnboarding() {
        launch()
        compose.onNodeWithText("Enter your phone number").assertExists()
        compose.onNodeWithText("Continue").assertExists()
        // A fresh repository is not onboarded.
        assertFalse(DemoDataRepository.isOnboarded.value)
    }

    @Test
    fun signInByTapsReachesMainAndStaysSignedInAfterARestart() {
        StartSupport.grantAllPermissions()
        StartSupport.insertReadySim()
        onboardToSimBinding()

        // SIM binding, then the feature introduction once, then the main screen.
        compose.onNodeWithText("Bind SIM").performClick()
        // Skip belongs to the feature introduction, which shows once after binding.
        compose.waitForText("Skip")
        compose.onNodeWithText("Skip").performClick()
        compose.waitForText("Calls")
        assertTrue(DemoDataRepository.isOnboarded.value)
        assertTrue(DemoDataRepository.hasSeenFeatureIntroduction.value)

        // The activity is recreated: still on main.
        scenario!!.recreate()
        // After recreate, the activity must restore the main screen from the repository instead of
        // restarting onboarding.
        compose.waitForText("Calls")
        compose.onAllNodesWithText("Enter your phone number").assertCountEquals(0)

        // A new process reads the session back from disk and opens on main again.
        scenario!!.close()
        // Saves run off the main thread, so the test waits until the encrypted preferences hold
        // both flags before reloading.
        val prefs = SecureStorageManager.getEncryptedPreferences(app)
        await("session on disk") { prefs.getBoolean("is_onboarded", false) && prefs.getBoolean("is_phone_verified", false) }
        // Re-reads the disk into the repository, as a new process start would.
        DemoDataRepository.initialize(app)
        launch()
        compose.waitForText("Calls")
        // No Skip shows the introduction was not offered again.
        compose.onAllNodesWithText("Skip").assertCountEquals(0)
    }

    @Test
    fun fourTabsSwitchByTheBottomBar() {
        StartSupport.signIn(h, "Asha", "+91 98765 43210")
        // Clears call records so the Calls tab shows its empty state.
        DemoDataRepository.clearCallRecords()
        launch()
        for (tab in listOf("Status", "Group", "Calls", "Chats")) {
            // Selectable narrows the match to the bottom-bar item carrying the label.
            compose.onNode(hasText(tab) and isSelectable()).performClick()
            compose.onNode(hasText(tab) and isSelectable()).assertIsSelected()
        }
        compose.onNode(hasText("Calls") and isSelectable()).performClick()
        compose.onNodeWithText("No calls yet").assertExists()
    }

    @Test
    fun revokedSessionReturnsToOnboardingWithAToast() {
        StartSupport.signIn(h, "Asha", "+91 98765 43210")
        launch()
        compose.waitForText("Calls")
        // Sign-in also registers the device, which hands the app a newer token: wait until it stays.
        var token = ""
        var since = 0L
        await("the session settles") {
            // Each token change restarts a one-second window; a change at 400 ms ends the wait
            // just after 1400 ms.
            if (GapporaLiveClient.accessToken != token) { token = GapporaLiveClient.accessToken; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1_000
        }
        // The server drops the session and closes its socket; the app's reconnect is refused.
        h.call("POST", "/api/auth/logout", GapporaLiveClient.accessToken, "{}")
        compose.waitForText("Enter your phone number")
        assertFalse(DemoDataRepository.isOnboarded.value)
        assertEquals("Session expired. Please verify your number again.", ShadowToast.getTextOfLatestToast())
        // The toast was shown, and the repository's pending message is cleared.
        assertEquals(null, DemoDataRepository.toastMessage.value)
    }

    @Test
    fun emptyOrTooShortPhoneNumberIsRefused() {
        StartSupport.grantAllPermissions()
        openPhoneStepOnStandIn()
        // Ticks the step's single toggle so only the number decides whether Continue is enabled.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Empty (whatever a SIM filled in is cleared): Continue stays disabled.
        compose.onNodeWithText("Phone number").performTextClearance()
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // Seven characters but only four digits: the button allows it, the request step refuses it.
        compose.onNodeWithText("Phone number").performTextReplacement("1 2 3 4")
        compose.onNodeWithText("Continue").assertIsEnabled().performScrollTo().performClick()
        assertEquals("कृपया सही मोबाइल नंबर दर्ज करें / Enter valid phone number", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Enter your phone number").assertExists()
    }

    @Test
    fun wrongOtpIsRefusedAndStaysOnTheCodeStep() {
        StartSupport.grantAllPermissions()
        openPhoneStepOnStandIn()
        val code = requestCodeFor("9876543210")
        // Adds one and wraps within six digits, then pads back to six, so 999999 becomes 000000
        // and 012345 becomes 012346: well formed but wrong.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        compose.onNodeWithText("6-digit OTP").performTextInput(wrong)
        compose.onNodeWithText("Verify").performScrollTo().performClick()
        // The server's 401 appears in the error text.
        compose.waitForText("OTP verification failed: 401", substring = true)
        compose.onNodeWithText("Enter verification code").assertExists()
        assertFalse(DemoDataRepository.isPhoneVerified.value)
    }

    @Test
    fun simBindingListsTheSimsAndBindsTheOneChosen() {
        StartSupport.grantAllPermissions()
        StartSupport.insertReadySim(listOf("Jio", "Airtel"))
        onboardToSimBinding()
        compose.onNodeWithText("SIM 1: Jio", substring = true).assertExists()
        compose.onNodeWithText("SIM 2: Airtel", substring = true).performClick()
        compose.onNodeWithText("Bind SIM").performClick()
        // Bound: the feature introduction follows, and the server registers the chosen SIM.
        compose.waitForText("Chat Freely")
        // The repository counts slots from 1, so the second SIM, slot index 1, is 2.
        assertEquals(2, DemoDataRepository.activeSimSlot.value)
        val ravi = h.signIn("Ravi", "+91 91234 56789")
        await("Airtel on the server") {
            // The server's search returns each user's carrier; polled because registration is
            // asynchronous.
            h.call("GET", "/api/users/search?q=Asha", ravi.token).second.getAsJsonArray("users").any { it.asJsonObject["carrier"].asString == "Airtel" }
        }
    }

    @Test
    fun aCountryPickedOnTheProfileStepKeepsTheVerifiedNumber() {
        StartSupport.grantAllPermissions()
        StartSupport.insertReadySim()
        var verified = ""
        onboardToSimBinding {
            // Captures the verified number as shown, before the country changes.
            verified = compose.onNodeWithText("9876543210", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            // The country selector is the node whose text contains " (+", the start of a dialling
            // code.
            compose.onNodeWithText(" (+", substring = true).performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Nepal")
            compose.onNodeWithText("Nepal (+977)").performClick()
        }
        // Picking a country must not rewrite the verified number.
        assertEquals(verified, DemoDataRepository.myPhoneNumber.value)
    }

    @Test
    fun featureIntroductionRunsToItsLastPageFinishesOnMainAndIsNotShownAgain() {
        StartSupport.signIn(h, "Asha", "+91 98765 43210")
        // Resets only the introduction flag, so launch opens on the introduction.
        DemoDataRepository.resetFeatureIntroductionSeen() // onboarded, introduction not seen yet
        launch()
        compose.waitForText("Chat Freely")
        // Four Next taps reach the fifth and last page, which has no Skip.
        repeat(4) { compose.onNodeWithText("Next ➔").performClick() }
        compose.waitForText("Connect with Everyone")
        compose.onAllNodesWithText("Skip").assertCountEquals(0)
        compose.onNodeWithText("Get Started ➔").performClick()
        compose.waitForText("Calls")
        assertTrue(DemoDataRepository.hasSeenFeatureIntroduction.value)
        scenario!!.recreate()
        compose.waitForText("Calls")
        compose.onAllNodesWithText("Chat Freely").assertCountEquals(0)
    }

    @Test
    fun chatListFiltersAndSearchNarrowTheList() {
        val ravi = signInWithRaviAndHisGroup()
        launch()
        compose.waitForText(ravi)
        compose.onNodeWithText("Groups").performClick()
        // The Groups filter shows the group only.
        assertTrue(shown("Cricket") && !shown(ravi))
        compose.onNodeWithText("Unread").performClick()
        // The Unread filter shows only the direct chat with the unread message.
        assertTrue(shown(ravi) && !shown("Cricket"))
        compose.onNodeWithText("Official").performClick()
        // The Official filter shows the built-in official chat only.
        assertTrue(shown("Gappora Official") && !shown(ravi) && !shown("Cricket"))
        compose.onNodeWithText("All").performClick()
        assertTrue(shown("Gappora Official") && shown(ravi) && shown("Cricket"))
        // Search looks through titles and last messages.
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("match")
        // Search applies asynchronously, so the test waits for the group to drop out; "match" is
        // only in the direct chat's last message.
        compose.waitUntil(8_000) { !shown("Cricket") }
        assertTrue(shown(ravi) && !shown("Gappora Official"))
    }

    @Test
    fun selectedChatsArePinnedArchivedAndDeleted() {
        val ravi = signInWithRaviAndHisGroup()
        launch()
        compose.waitForText(ravi)
        longPress("Cricket")
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithContentDescription("Pin").performClick()
        // The pinned marker's node must include the chat's title.
        compose.onNodeWithContentDescription("Pinned").assertTextContains("Cricket")

        longPress("Cricket")
        compose.onNodeWithContentDescription("Archive").performClick()
        // The archived chat leaves the list, and the archived row shows the count.
        compose.waitForText("Archived (1)")
        assertFalse(shown("Cricket"))
        compose.onNodeWithText("Archived (1)").performClick()
        compose.waitForText("Cricket")

        // Returns from the archived list to the main chat list.
        compose.onNodeWithText("Back to chats").performClick()
        longPress(ravi)
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitUntil(8_000) { !shown(ravi) }
        // The chat is gone from the repository, not only hidden on screen.
        assertTrue(DemoDataRepository.chats.value.none { it.title == ravi })
    }
}
