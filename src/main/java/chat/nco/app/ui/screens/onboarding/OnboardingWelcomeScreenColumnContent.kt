/*
 * Draws the body of the phone-verification step from state holders the caller owns, and writes
 * only to otpCode. Content is a ColumnScope extension, so it has to be called inside a Column or
 * another ColumnScope. Each MutableState is read during composition, so any change to the country,
 * number, code, hint, message or failure flag redraws the matching part. The demo hint and the
 * status line are shown only when their states are non-null.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary

/* Step 2 main column body (OTP intro copy, TextField, dev hint, verify status). */
internal class OnboardingWelcomeScreenColumnContent(
    val fieldColors: TextFieldColors,
    val selectedCountry: MutableState<CountryPrefix>,
    val phoneNumber: MutableState<String>,
    val otpCode: MutableState<String>,
    val devHintCode: MutableState<String?>,
    val verifyMessage: MutableState<String?>,
    val verifyFailed: MutableState<Boolean>
) {
    /**
     * Adds its own inner Column with 20.dp padding, so spacing and start alignment do not depend
     * on the caller's column settings.
     */
    @Composable
    fun ColumnScope.Content() {
        // Reading otpCode here subscribes this composition to it, so the field always shows the
        // latest stored text.
        val otpDigits = otpCode.value
        // Rebuilt on every recomposition from the current country and number states, so the prompt
        // follows edits made on the earlier step.
        val fullPhone = fullPhone(selectedCountry, phoneNumber)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.Companion.padding(20.dp)
        ) {
            androidx.compose.material3.Text(
                text = "STEP 2 OF 3 \u00b7 PHONE VERIFICATION (ओटीपी सत्यापन)",
                color = GapporaConnectivityCyan,
                fontWeight = FontWeight.Companion.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(modifier = Modifier.Companion.height(8.dp))
            androidx.compose.material3.Text(
                text = "Enter 6-digit code sent to $fullPhone",
                color = SlateTextPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.Companion.height(14.dp))
            // The number keyboard type only asks for a numeric keyboard, and this code does not
            // trim or check what is typed before storing it.
            OutlinedTextField(
                value = otpDigits,
                onValueChange = remember<(String) -> Unit> {
                    { input: String -> otpCode.value = input }
                },
                modifier = Modifier.Companion.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Companion.Number),
                label = { Text("OTP code") },
                placeholder = { Text("000000") },
                colors = fieldColors
            )
            // Copying the state into a local lets the null check smart-cast it, so the string
            // shown is the one that was checked.
            val devHintDisplay = devHintCode.value
            if (devHintDisplay != null) {
                Spacer(modifier = Modifier.Companion.height(8.dp))
                Surface(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = GapporaCommBlue.copy(alpha = 0.15f)
                ) {
                    androidx.compose.material3.Text(
                        text = "Demo OTP for hackathon mode: $devHintDisplay",
                        color = SlateTextPrimary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.Companion.padding(8.dp)
                    )
                }
            }
            // Skipping the spacer along with the text when there is no message keeps an empty gap
            // from appearing under the field.
            val verifyMsg = verifyMessage.value
            if (verifyMsg != null) {
                Spacer(modifier = Modifier.Companion.height(10.dp))
                androidx.compose.material3.Text(
                    text = verifyMsg,
                    color = if (verifyFailed.value) {
                        Color(0xFFE53935)
                    } else {
                        GapporaConnectivityCyan
                    },
                    fontWeight = FontWeight.Companion.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
