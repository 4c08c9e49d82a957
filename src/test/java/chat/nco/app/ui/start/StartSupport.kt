package chat.nco.app.ui.start

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** What the start tests share: device set-up the way a phone has it, and the app's own sign-in. */
object StartSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Everything onboarding asks for, granted (the permission step then answers at once). */
    fun grantAllPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT
    )

    /** A ready SIM per carrier, from slot 0 on, as SIM binding checks them. */
    fun insertReadySim(carriers: List<String> = listOf("Jio")) {
        val subs = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(subs).setReadPhoneStatePermission(true)
        shadowOf(subs).setActiveSubscriptionInfoList(carriers.mapIndexed { slot, carrier ->
            SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setCarrierName(carrier)
                .setIccId("899100000000123$slot").buildSubscriptionInfo()
        })
        carriers.indices.forEach { slot ->
            shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimState(slot, TelephonyManager.SIM_STATE_READY)
        }
    }

    /** Signs in through the stand-in with the app's own OTP path and finishes onboarding. */
    fun signIn(h: StandInHarness, name: String, phone: String) {
        DemoDataRepository.setServerBaseUrl(h.server.url)
        var code: String? = null
        DemoDataRepository.requestOtp(phone, { _, devCode -> code = devCode }, { throw AssertionError(it) })
        await("OTP requested") { code != null }
        var verified = false
        DemoDataRepository.verifyOtp(phone, code!!, { verified = true }, { throw AssertionError(it) })
        await("OTP verified") { verified }
        DemoDataRepository.completeOnboarding(name, phone, "en")
        DemoDataRepository.markFeatureIntroductionSeen()
    }

    /** Every text on the screen, in drawing order (the start command prints these). */
    fun texts(rule: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out.filter { it.isNotBlank() }
    }
}
