package chat.nco.app.ui.profile

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import chat.nco.app.ui.profile.ProfileSupport.searchNames
import chat.nco.app.ui.profile.ProfileSupport.controlBeside
import chat.nco.app.ui.profile.ProfileSupport.tapInList
import chat.nco.app.ui.profile.ProfileSupport.waitForText
import chat.nco.app.ui.start.StartSupport
import chat.nco.app.ui.start.StartSupport.app
import chat.nco.connectivity.bluetooth.BluetoothMeshManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Issue 8: the profile & settings screen, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    private var scenario: ActivityScenario<MainActivity>? = null
    private val myPhone = "+91 98765 43210"

    @Before
    fun setUp() {
        h = StandInHarness()
        StartSupport.grantAllPermissions()
    }

    @After
    fun tearDown() {
        scenario?.close()
        h.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launchSignedIn() {
        StartSupport.signIn(h, "Asha", myPhone)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openProfile()
    }

    @Test
    fun aNameEditShowsInTheChatsHeaderAndReachesTheServer() {
        val ravi = h.signIn("Ravi", "+91 91234 56789")
        launchSignedIn()
        compose.onNodeWithText("Edit Profile").performClick()
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement("Kiran")
        compose.onNodeWithText("Save").performClick()

        await("the server knows the new name") { "Kiran" in searchNames(h, ravi, "Kiran") }
        compose.onNodeWithContentDescription("Back").performClick()
        // The chats header shows the first two letters of the name.
        compose.waitForText("KI")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aThemeChangeRecoloursTheApp() {
        launchSignedIn()
        val before = screenPixel()
        compose.tapInList("App Theme (ऐप थीम)")
        compose.onNodeWithText("Clean Light (लाइट)").performClick()
        compose.waitForIdle()

        assertEquals(AppThemeMode.LIGHT_FOREST, DemoDataRepository.appTheme.value)
        assertNotEquals(before, screenPixel())
    }

    /** The colour of the screen's background near the bottom left corner. */
    private fun screenPixel(): Int {
        compose.waitForIdle()
        var pixel = 0
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(2, view.height - 2)
        }
        return pixel
    }

    @Test
    fun aPrivacyToggleStaysOffAfterARestart() {
        launchSignedIn()
        compose.controlBeside("Read Receipts (ब्लू टिक)").performClick()
        assertFalse(DemoDataRepository.privacyReadReceipts.value)

        // A new process reads the settings back from disk.
        scenario!!.close()
        DemoDataRepository.initialize(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openProfile()
        compose.controlBeside("Read Receipts (ब्लू टिक)").assertIsOff()
    }

    @Test
    fun theMeshSwitchStartsAndStopsTheMesh() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // The manager is a process-wide singleton holding the first test's Application: start afresh.
        BluetoothMeshManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val mesh = BluetoothMeshManager.getInstance(app)
        launchSignedIn()
        compose.tapInList("Security Hub (सुरक्षा केंद्र)")
        compose.waitForText("Offline Radio Inactive")

        compose.controlBeside("Offline Bluetooth P2P Mesh").performClick()
        compose.waitForText("Radio Engine Running · 0 peers found")
        assertTrue(mesh.isMeshRunning.value)

        compose.controlBeside("Offline Bluetooth P2P Mesh").performClick()
        compose.waitForText("Offline Radio Inactive")
        assertFalse(mesh.isMeshRunning.value)
    }

    @Test
    fun theServerUrlSetHereIsTheOneTheClientRegistersWith() {
        val other = StandInHarness()
        try {
            launchSignedIn()
            compose.tapInList("Configure Mesh Broker")
            compose.onNode(hasText("Server URL") and hasSetTextAction()).performTextReplacement(" ${other.server.url}/ ")
            compose.onNodeWithText("Save").performClick()

            assertEquals(other.server.url, GapporaLiveClient.serverBaseUrl)
            compose.waitForText("Current Host: ${other.server.url}")
            // The app registered this account on the new server.
            val priya = other.signIn("Priya", "+91 99887 76655")
            await("registered on the new server") { "Asha" in searchNames(other, priya, "Asha") }
        } finally {
            other.close()
        }
    }

    @Test
    fun aBlankServerUrlFallsBackToTheBuiltInServer() {
        // Not signed in to any server (no phone, no session), so nothing calls the built-in address.
        DemoDataRepository.completeOnboarding("Asha", "", "en")
        DemoDataRepository.markFeatureIntroductionSeen()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openProfile()
        compose.tapInList("Configure Mesh Broker")
        compose.onNode(hasText("Server URL") and hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Save").performClick()

        assertEquals(GapporaLiveClient.sanitizeServerUrl(""), DemoDataRepository.serverBaseUrl.value)
        assertEquals(DemoDataRepository.serverBaseUrl.value, GapporaLiveClient.serverBaseUrl)
    }
}
