/*
 * Drives the profile and settings screen of MainActivity under Robolectric against a local harness
 * server, checking that each edit shows on screen and also lands in the shared repository, on the
 * server or on disk. Most tests sign in through the repository's OTP path, launch the activity and
 * open the profile screen, after setUp has built a fresh harness and granted permissions. The
 * repository is a process-wide singleton, so restart tests flush its pending saves and reset
 * chosen private flows to their defaults before re-initialising it. tearDown puts the SIM slot and
 * language back so later tests start from slot 1 and English.
 */
package chat.nco.app.ui.profile

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.profile.ProfileSupport.openProfile
import chat.nco.app.ui.profile.ProfileSupport.restartRepository
import chat.nco.app.ui.profile.ProfileSupport.searchNames
import chat.nco.app.ui.profile.ProfileSupport.controlBeside
import chat.nco.app.ui.profile.ProfileSupport.tapInList
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.start.StartSupport
import chat.nco.app.ui.start.StartSupport.app
import chat.nco.connectivity.bluetooth.BluetoothMeshManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The profile & settings screen, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    /**
     * The empty rule hosts no activity of its own; it finds the compose content of whatever
     * ActivityScenario launches, so no node query works before a launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    /**
     * Nullable so tearDown closes only an activity that was launched; the restart tests reassign
     * or null it after closing.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val myPhone = "+91 98765 43210"

    @Before
    fun setUp() {
        h = StandInHarness()
        StartSupport.grantAllPermissions()
    }

    @After
    fun tearDown() {
        // The repository outlives the test: put back what these tests switch.
        if (DemoDataRepository.activeSimSlot.value != 1) DemoDataRepository.setActiveSimSlot(1)
        if (DemoDataRepository.myLanguageCode.value != "en") DemoDataRepository.setLanguage("en")
        // The activity closes before the harness, and the final idle runs main-looper work the
        // closes posted, so none of it runs during the next test.
        scenario?.close()
        h.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sign-in and onboarding finish in the repository before launch, so the activity opens on the
     * main screen rather than onboarding.
     */
    private fun launchSignedIn() {
        StartSupport.signIn(h, "Asha", myPhone)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openProfile()
    }

    @Test
    fun aNameEditShowsInTheChatsHeaderAndReachesTheServer() {
        // A second account, used only to search the server for the renamed user from outside the
        // app.
        val ravi = h.signIn("Ravi", "+91 91234 56789")
        launchSignedIn()
        compose.onNodeWithText("Edit Profile").performClick()
        // Matching the set-text action as well as the label picks the editable Name field, not its
        // label text.
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("Kiran")
        compose.onNodeWithText("Save").performClick()

        // Polls the server until a search made as the second account returns the new name, because
        // the save reaches the server asynchronously.
        await("the server knows the new name") { "Kiran" in searchNames(h, ravi, "Kiran") }
        compose.onNodeWithContentDescription("Back").performClick()
        // The chats header shows the first two letters of the name.
        compose.waitForText("KI")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aThemeChangeRecoloursTheApp() {
        launchSignedIn()
        // Sampled before the change, so the check only needs a different colour, not a particular
        // one.
        val before = screenPixel()
        compose.tapInList("App Theme (ऐप थीम)")
        compose.onNodeWithText("Clean Light (लाइट)").performClick()
        compose.waitForIdle()

        // The stored theme is checked separately from the pixel, so a failure shows whether the
        // choice was not saved or not drawn.
        assertEquals(AppThemeMode.LIGHT_FOREST, DemoDataRepository.appTheme.value)
        assertNotEquals(before, screenPixel())
    }

    /** The colour of the screen's background near the bottom left corner. */
    private fun screenPixel(): Int {
        // Lets recomposition finish so the drawn frame reflects the latest state.
        compose.waitForIdle()
        // Set inside onActivity, which runs the block on the main thread before returning, so the
        // value is ready at return.
        var pixel = 0
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Two pixels in from the left and bottom edges; for a view 470 pixels tall the sample
            // is at (2, 468).
            pixel = bitmap.getPixel(2, view.height - 2)
        }
        return pixel
    }

    @Test
    fun aPrivacyToggleStaysOffAfterARestart() {
        launchSignedIn()
        // The switch starts on, and this tap turns it off, as the assertion after it shows.
        compose.controlBeside("Read Receipts (ब्लू टिक)").performClick()
        assertFalse(DemoDataRepository.privacyReadReceipts.value)

        // A new process reads the settings back from disk.
        scenario!!.close()
        // The in-memory flow goes back to true, so an off switch after the reload can only come
        // from the saved settings.
        restartRepository("_privacyReadReceipts" to true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openProfile()
        compose.controlBeside("Read Receipts (ब्लू टिक)").assertIsOff()
    }

    @Test
    fun theMeshSwitchStartsAndStopsTheMesh() {
        // Enables the shadow adapter so the mesh has a powered radio to start on.
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // The manager is a process-wide singleton holding the first test's Application: start afresh.
        BluetoothMeshManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Taken after the reset, so getInstance builds the instance checked below against the
        // current Application.
        val mesh = BluetoothMeshManager.getInstance(app)
        launchSignedIn()
        compose.tapInList("Security Hub (सुरक्षा केंद्र)")
        compose.waitForText("Offline Radio Inactive")

        compose.controlBeside("Offline Bluetooth P2P Mesh").performClick()
        // Zero peers, because no other device exists in the test.
        compose.waitForText("Radio Engine Running · 0 peers found")
        assertTrue(mesh.isMeshRunning.value)

        compose.controlBeside("Offline Bluetooth P2P Mesh").performClick()
        compose.waitForText("Offline Radio Inactive")
        assertFalse(mesh.isMeshRunning.value)
    }

    @Test
    fun theServerUrlSetHereIsTheOneTheClientRegistersWith() {
        // A second server to move the app to; finally closes it even when an assertion fails.
        val other = StandInHarness()
        try {
            launchSignedIn()
            compose.tapInList("Configure Mesh Broker")
            // Spaces and a trailing slash around the URL; the equality below requires the saved
            // value without them.
            compose.onNode(hasText("Server URL") and hasSetTextAction()).performTextReplacement(" ${other.server.url}/ ")
            compose.onNodeWithText("Save").performClick()

            assertEquals(other.server.url, GapporaLiveClient.serverBaseUrl)
            compose.waitForText("Current Host: ${other.server.url}")
            // The app registered this account on the new server.
            val priya = other.signIn("Priya", "+91 99887 76655")
            // A fresh account on the new server can find the user only if the app registered there
            // after the change.
            await("registered on the new server") { "Asha" in searchNames(other, priya, "Asha") }
            // And its live socket moved there.
            await("online on the new server") { other.server.live.isOnline(GapporaLiveClient.currentUserId) }
        } finally {
            other.close()
        }
    }

    @Test
    fun aBlankServerUrlFallsBackToTheBuiltInServer() {
        // Not signed in to any server (no phone, no session), so nothing calls the built-in address.
        DemoDataRepository.completeOnboarding("Asha", "", "en")
        // Marks the introduction seen so the launch goes straight to the main screen, even with no
        // server session.
        DemoDataRepository.markFeatureIntroductionSeen()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openProfile()
        compose.tapInList("Configure Mesh Broker")
        // Clearing the field saves an empty URL.
        compose.onNode(hasText("Server URL") and hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Save").performClick()

        // Expected value is whatever sanitizeServerUrl makes of empty input, so the test does not
        // fix the built-in address itself.
        assertEquals(GapporaLiveClient.sanitizeServerUrl(""), DemoDataRepository.serverBaseUrl.value)
        // After the save, the client and the repository must agree on the URL.
        assertEquals(DemoDataRepository.serverBaseUrl.value, GapporaLiveClient.serverBaseUrl)
    }

    @Test
    fun aGalleryPhotoBecomesTheAvatarAndRemoveClearsIt() {
        launchSignedIn()
        // An 8 by 8 PNG in the cache directory; the copy is compared by byte length.
        val photo = File(app.cacheDir, "pick.png")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithContentDescription("Change photo").performClick()
        compose.onNodeWithText("Choose from Gallery", substring = true).performClick()
        // The gallery choice starts a content picker for a result; the test answers it through the
        // shadow activity with a file URI, as a picker would.
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitForIdle()

        // The picked photo is copied into the app's own storage and shown.
        val avatar = File(checkNotNull(DemoDataRepository.myAvatarUri.value))
        // Equal lengths show the whole file was copied.
        assertEquals(photo.length(), avatar.length())
        compose.onNodeWithContentDescription("Profile Photo").assertExists()

        compose.onNodeWithContentDescription("Change photo").performClick()
        compose.onNodeWithText("Remove current photo", substring = true).performClick()
        // Removal clears the stored URI at once, before any wait.
        assertNull(DemoDataRepository.myAvatarUri.value)
        compose.onNodeWithContentDescription("Profile Photo").assertDoesNotExist()
    }

    @Test
    fun aChosenLanguageBecomesTheAppLanguageAndAutoTranslateStays() {
        launchSignedIn()
        // Read first, so the test works whatever the current value is; the toggle below must flip
        // it.
        val autoTranslate = DemoDataRepository.autoTranslate.value
        compose.tapInList("Default Language (प्राथमिक भाषा)")
        compose.onNodeWithText("বাংলা (Bengali)", substring = true).performClick()

        assertEquals("bn", DemoDataRepository.myLanguageCode.value)
        // The choice also sets AppCompat's application locales, so the app's own resources follow
        // it.
        assertEquals("bn", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        compose.onNodeWithText("বাংলা (Bengali)").assertExists()

        compose.controlBeside("Auto-Translate (स्वतः अनुवाद)").performClick()
        assertEquals(!autoTranslate, DemoDataRepository.autoTranslate.value)
        // A new process reads both back from disk.
        scenario!!.close()
        // Nulled so tearDown does not close this activity a second time.
        scenario = null
        // autoTranslate is reset to its old value before the reload, so a flipped value afterwards
        // can only come from disk.
        restartRepository("_autoTranslate" to autoTranslate)
        assertEquals("bn", DemoDataRepository.myLanguageCode.value)
        assertEquals(!autoTranslate, DemoDataRepository.autoTranslate.value)
        // Puts auto-translate back for later tests; tearDown restores only the language.
        DemoDataRepository.updateLanguage(DemoDataRepository.myLanguage.value, autoTranslate)
    }

    @Test
    fun switchingSimTakesItsNumberAndEditedSimInfoSticks() {
        // The default ready SIM is slot 0 with id 1; the second subscription built next has slot
        // index 1 and id 2.
        StartSupport.insertReadySim()
        val subs = app.getSystemService(SubscriptionManager::class.java)!!
        val airtel = SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Airtel")
            .setIccId("8991000000005678").buildSubscriptionInfo()
        // Keeps the first subscription and adds the second beside it.
        shadowOf(subs).setActiveSubscriptionInfos(subs.activeSubscriptionInfoList!![0], airtel)
        shadowOf(subs).setReadPhoneNumbersPermission(true)
        // The number is keyed by subscription id 2, the id given to the second SIM.
        shadowOf(subs).setPhoneNumber(2, "+91 90000 22222")
        launchSignedIn()
        // Run after launch so the repository re-reads both SIMs and their numbers.
        DemoDataRepository.detectRealSimsAndCountry(app)

        compose.tapInList("Switch SIM")
        // Limited to the dialog, so the same text elsewhere on the screen is not matched.
        compose.onNode(hasText("SIM 2: Airtel", substring = true) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("SIM 2: Airtel ★ [ACTIVE]")
        // Switching slots makes that SIM's number the user's phone.
        assertEquals("+91 90000 22222", DemoDataRepository.myPhoneNumber.value)

        compose.onNodeWithText("Edit SIM Info").performClick()
        compose.onNode(hasText("Actual Phone number") and hasSetTextAction()).performTextReplacement("+91 90000 33333")
        compose.onNode(hasText("Actual Carrier detected on this SIM") and hasSetTextAction()).performTextReplacement("Vi")
        compose.onNodeWithText("Bind & Sync").performClick()

        compose.waitForText("SIM 2: Vi ★ [ACTIVE]")
        compose.onNodeWithText("+91 90000 33333").assertExists()
        assertEquals("+91 90000 33333", DemoDataRepository.myPhoneNumber.value)
        // The edit changes only the active slot; slot 0 keeps its carrier.
        assertEquals("Jio", DemoDataRepository.simSlots.value[0].carrierName)

        // A new process keeps SIM 2 active.
        scenario!!.close()
        scenario = null
        // The active slot is reset to 1 before the reload, so reading 2 shows the choice was
        // saved.
        restartRepository("_activeSimSlot" to 1)
        assertEquals(2, DemoDataRepository.activeSimSlot.value)
    }

    @Test
    fun theLinkedDevicesCardOpensTheLinkedDevicesScreen() {
        launchSignedIn()
        compose.tapInList("Linked Devices (वेब व कंप्यूटर पेयरिंग)")
        // The new screen's title shows that navigation happened.
        compose.waitForText("Linked Devices (लिंक्ड डिवाइस)")
        compose.onNodeWithText("Google Chrome (Windows 11)").assertExists()
        compose.onNodeWithText("Active now · Local Web Client").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // Substring match, because the profile title carries more text.
        compose.waitForText("Profile & Settings", substring = true)
    }

    @Test
    fun eachLegalAndHelpRowOpensItsDialogAndItCloses() {
        launchSignedIn()
        // Row title → the dialog's title and the button that closes it.
        val rows = listOf(
            Triple("Privacy Policy", "Privacy Policy (DPDP Act 2023)", "Accept"),
            Triple("Terms & Conditions", "Terms of Service", "Accept"),
            Triple("Grievance Officer", "Grievance Redressal", "Close"),
            Triple("Permissions Transparency", "Why We Ask for Permissions", "Got it"),
            Triple("Help & User Guide (सहायता व गाइड)", "Help & Guide", "Close (बंद करें)"),
            Triple("About App", "About NCO Chat", "Close")
        )
        // Each dialog is closed before the next row is tapped, since a dialog left open would
        // cover the list.
        for ((row, title, close) in rows) {
            compose.tapInList(row)
            compose.onNode(hasText(title) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNode(hasText(close) and hasAnyAncestor(isDialog())).performClick()
            // No dialog remains in the tree after its closing button is pressed.
            compose.onAllNodes(isDialog()).assertCountEquals(0)
        }
    }
}
