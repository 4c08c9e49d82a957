/*
 * Wraps the language settings in a full-width rounded Card and passes its body to
 * ProfileSettingsLanguageCardContent, along with the colors, the language and auto-translate
 * States, and the dialog flag. Only the dialog flag is writable; this class only passes on the two
 * read-only States.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ProfileSettingsLanguageCard(
    private val cardBg: Color,
    private val cardVariantBg: Color,
    private val primaryTextColor: Color,
    private val showLanguageDialog: MutableState<Boolean>,
    private val secondaryTextColor: Color,
    private val myLanguage: State<String>,
    private val autoTranslate: State<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            // A new content object is built on each composition and invoked inside the Card's
            // content scope through with.
            with(ProfileSettingsLanguageCardContent(
                cardVariantBg,
                primaryTextColor,
                showLanguageDialog,
                secondaryTextColor,
                myLanguage,
                autoTranslate,
            )) { invoke() }
        }
    }
}
