/*
 * Draws the language settings card, with a title row, a tappable row showing the current default
 * language, and an auto-translate switch. The class holds the colours and state objects its caller
 * passes in, and the caller renders the card by calling invoke inside a ColumnScope. Tapping the
 * language row only sets showLanguageDialog to true, so a dialog watching that state elsewhere
 * does the actual choosing. The switch shows autoTranslate, and its changes go to a
 * LanguageUpdateHandler built from myLanguage.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * All values come from the constructor and are fixed for the object's life, so new colours or
 * state objects mean building a new instance.
 */
internal class ProfileSettingsLanguageCardContent(
    private val cardVariantBg: Color,
    private val primaryTextColor: Color,
    private val showLanguageDialog: MutableState<Boolean>,
    private val secondaryTextColor: Color,
    private val myLanguage: State<String>,
    private val autoTranslate: State<Boolean>
) {
    /**
     * This is declared as a ColumnScope extension inside the class, so it can only be called from
     * within a Column's content lambda.
     */
    @Composable
    fun ColumnScope.invoke() {
        // The inner Column adds the 18 dp padding around everything in the card.
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Translate,
                    contentDescription = null,
                    tint = GapporaConnectivityCyan
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    "Language & Auto-Translate (भाषा व अनुवाद)",
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(modifier = Modifier.height(14.dp))

            // Language Selector Button
            val onClickSelector = remember { { showLanguageDialog.value = true } }
            // Modifier order matters here: clip comes before clickable so the ripple stays inside
            // the 8 dp corners, and padding comes last so its 14 dp counts as part of the tap area
            // and is filled by the background.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClickSelector)
                    .background(cardVariantBg)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        "Default Language (प्राथमिक भाषा)",
                        color = primaryTextColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Reading myLanguage.value during composition subscribes this Text, so a
                    // change to the language state recomposes it with the new name.
                    Text(
                        myLanguage.value,
                        color = GapporaConnectivityCyan,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Icon(
                    imageVector = Icons.Default.ArrowForwardIos,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = secondaryTextColor
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Auto Translate Switch Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the label column all the width the switch does not use, so the
                // long description wraps instead of pushing the switch off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Auto-Translate (स्वतः अनुवाद)",
                        color = primaryTextColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        "अन्य भाषाओं में आने वाले संदेशों का स्वतः आपकी भाषा में अनुवाद करें",
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Keyed on myLanguage so a different state object gets a new handler. The handler
                // stores the switch's value with the current language.
                val onSwitchChange = remember(myLanguage) { LanguageUpdateHandler(myLanguage) }
                // checked follows autoTranslate.value only, so the thumb moves only once some
                // other code updates that state; the handler does not receive autoTranslate.
                Switch(
                    checked = autoTranslate.value,
                    onCheckedChange = onSwitchChange,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = GapporaCommBlue
                    )
                )
            }
        }
    }
}
