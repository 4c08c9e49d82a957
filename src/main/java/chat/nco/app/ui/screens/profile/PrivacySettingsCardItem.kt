/*
 * Draws the privacy-settings entry of a lazy list as a full-width card with 16 dp rounded corners
 * and the given background colour. Every colour, privacy state and the context are passed on to
 * PrivacySettingsColumnContent, which fills the card.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp

/** List item showing the privacy settings inside a rounded card. */
class PrivacySettingsCardItem(
    private val cardBg: androidx.compose.ui.graphics.Color,
    private val secondaryTextColor: androidx.compose.ui.graphics.Color,
    private val primaryTextColor: androidx.compose.ui.graphics.Color,
    private val privacyMeshRelay: androidx.compose.runtime.State<Boolean>,
    private val privacyNearbyDiscovery: androidx.compose.runtime.State<Boolean>,
    private val privacyGroupInvites: androidx.compose.runtime.State<Boolean>,
    private val privacyReadReceipts: androidx.compose.runtime.State<Boolean>,
    private val dividerColor: androidx.compose.ui.graphics.Color,
    private val privacyPresence: androidx.compose.runtime.State<Boolean>,
    private val context: android.content.Context,
) {
    /**
     * Takes a LazyItemScope so that it can be called from inside a lazy list item block.
     */
    @androidx.compose.runtime.Composable
    fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        // The arguments follow the positional order of PrivacySettingsColumnContent, not this
        // constructor's order. Swapping two same-typed State or Color arguments would still
        // compile but would wire the wrong rows. The State holders themselves are passed, not
        // their values.
        androidx.compose.material3.Card(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = cardBg),
        ) { PrivacySettingsColumnContent(primaryTextColor, secondaryTextColor, dividerColor, privacyPresence, privacyMeshRelay, privacyNearbyDiscovery, privacyGroupInvites, privacyReadReceipts, context) }
    }
}
