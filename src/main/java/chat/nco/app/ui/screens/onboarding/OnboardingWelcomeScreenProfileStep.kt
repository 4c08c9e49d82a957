/*
 * Draws the profile step of onboarding as a padded Compose column: a step header, a line with the
 * verified phone number, a name field, and two tappable boxes showing the chosen country and
 * language. Every value shown or edited lives in a MutableState holder passed to the constructor,
 * so the step shares state with its caller instead of owning any. The boxes do not show pickers
 * themselves; tapping one only sets its show flag, and the caller reacts to that flag.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.R
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.SupportedLanguage
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * The holders are shared by reference, so a write made here is seen by every other reader of the
 * same holder and triggers their recomposition.
 */
internal class OnboardingWelcomeScreenProfileStep(private val fieldColors: TextFieldColors, private val selectedCountry: MutableState<CountryPrefix>, private val phoneNumber: MutableState<String>, private val userName: MutableState<String>, private val showCountryPicker: MutableState<Boolean>, private val languageSearchQuery: MutableState<String>, private val showLanguagePicker: MutableState<Boolean>, private val selectedLanguage: MutableState<SupportedLanguage>, private val langDownloadStatus: MutableState<String>) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(text="STEP 3 OF 3 \u00B7 PROFILE (\u0906\u092A\u0915\u093E \u0928\u093E\u092E \u0914\u0930 \u0926\u0947\u0936)", color=GapporaConnectivityCyan, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(6.dp))
            // The phone text comes from fullPhone, which gets the country holder and the number
            // holder rather than their values, and is appended after the fixed verified label.
            Text(text="SIM & Phone Verified \u2713  ".plus(fullPhone(selectedCountry, phoneNumber)), color=GapporaConnectivityCyan, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(14.dp))
            // The remembered lambda captures the holder, not a snapshot of the text, so the same
            // instance is reused on each recomposition and still writes the latest input; an empty
            // name is accepted here without checks.
            OutlinedTextField(value=userName.value, onValueChange=remember { { value: String -> userName.value = value } }, modifier=Modifier.fillMaxWidth(), label={ Text(text="Your Name") }, placeholder={ Text(text="Enter your name") }, leadingIcon={ Icon(imageVector=Icons.Filled.Person, contentDescription=null) }, singleLine=true, colors=fieldColors)
            Spacer(modifier = Modifier.height(16.dp))
            Text(text="Country (\u0926\u0947\u0936)", color=SlateTextSecondary, style=MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(6.dp))
            // The box shows the flag followed by the dial code with a plus added, so a dial code
            // of 91 reads as "+91"; tapping only raises showCountryPicker.
            Surface(modifier = Modifier.fillMaxWidth().clickable(onClick=remember { { showCountryPicker.value = true } }).border(width=1.dp, color=SlateDivider, shape=RoundedCornerShape(8.dp)), shape = RoundedCornerShape(8.dp), color=SlateSurfaceVariant) { Box(modifier = Modifier.padding(horizontal=12.dp, vertical=10.dp)) { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically) { Text(text="${selectedCountry.value.flag} +${selectedCountry.value.dialCode} ") } } }
            Spacer(modifier = Modifier.height(16.dp))
            Text(text=stringResource(R.string.onboarding_lang_prompt), color=GapporaConnectivityCyan, fontWeight=FontWeight.SemiBold, style=MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(6.dp))
            // The search query is cleared before the flag is raised, so the language picker opens
            // unfiltered rather than with the last search; the download status text is added only
            // when it is non-empty.
            Surface(modifier = Modifier.fillMaxWidth().clickable(onClick=remember { { languageSearchQuery.value = ""; showLanguagePicker.value = true } }).border(width=1.dp, color=SlateDivider, shape=RoundedCornerShape(8.dp)), shape = RoundedCornerShape(8.dp), color=SlateSurfaceVariant) { Box(modifier = Modifier.padding(horizontal=12.dp, vertical=10.dp)) { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically) { Text(text="${selectedLanguage.value.flag} ${selectedLanguage.value.englishName} (${selectedLanguage.value.nativeName})"); if (langDownloadStatus.value.isNotEmpty()) Text(text=" ${langDownloadStatus.value}", color=SlateTextSecondary, style=MaterialTheme.typography.labelSmall) } } }
        }
    }
}
