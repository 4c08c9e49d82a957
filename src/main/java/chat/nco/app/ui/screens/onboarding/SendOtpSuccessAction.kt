/*
 * Handles a successful code send. It clears verifying, records devCode as the hint, pre-fills the
 * entry when a code came back, advances to step 1 and shows a bilingual toast.
 */
package chat.nco.app.ui.screens.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SendOtpSuccessAction(
    private val devCode: String?,
    private val context: Context,
    private val verifying: MutableState<Boolean>,
    private val devHintCode: MutableState<String?>,
    private val otpCode: MutableState<String>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        verifying.value = false
        // This is assigned even when null, which clears a hint left from an earlier attempt.
        devHintCode.value = devCode
        // Only a non-null devCode pre-fills the entry; otherwise otpCode keeps its previous value.
        if (devCode != null) {
            otpCode.value = devCode
        }
        step.intValue = 1
        Toast.makeText(context, "सत्यापन कोड भेजा गया / Code sent!", Toast.LENGTH_SHORT).show()
    }
}
