package chat.nco.app.ui.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness.Companion.await
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README "Start"): runs the app in its host, Robolectric — NcoApplication, then
 * MainActivity until idle — saves the screen to target/nco-start.png and prints the texts on it.
 * Not part of the normal test run; start it with -Dtest=StartApp.
 *
 * Options (system properties):
 * - nco.serverUrl: the live server, set through the app's own server URL setting.
 * - nco.signIn="Name,+91 98765 43210": signs in first through the app's own OTP path (the server's
 *   dev_code), so the main screen shows instead of onboarding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("nco.serverUrl")?.takeIf { it.isNotBlank() }?.let { DemoDataRepository.setServerBaseUrl(it) }
        System.getProperty("nco.signIn")?.takeIf { it.isNotBlank() }?.let { signIn(it) }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        val png = File("target/nco-start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("NCO Chat started: server ${DemoDataRepository.serverBaseUrl.value}, screen saved to ${png.absolutePath}")
        println("Texts on the screen:")
        StartSupport.texts(compose).forEach { println("  $it") }
        scenario.close()
        GapporaLiveClient.disconnect()
    }

    private fun signIn(spec: String) {
        val name = spec.substringBefore(",").trim()
        val phone = spec.substringAfter(",").trim()
        var code: String? = null
        var error: String? = null
        DemoDataRepository.requestOtp(phone, { _, devCode -> code = devCode }, { error = it })
        await("OTP requested") { code != null || error != null }
        check(error == null && code != null) { "sign-in failed: ${error ?: "the server gave no dev_code"}" }
        var verified = false
        DemoDataRepository.verifyOtp(phone, code!!, { verified = true }, { error = it })
        await("OTP verified") { verified || error != null }
        check(error == null) { "sign-in failed: $error" }
        DemoDataRepository.completeOnboarding(name, phone, "en")
        DemoDataRepository.markFeatureIntroductionSeen()
    }
}
