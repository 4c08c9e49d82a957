/*
 * Shows whether nearby discovery is on as a small bold label. It reads the passed Compose State,
 * so the label redraws whenever that value changes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.ui.theme.GapporaConnectivityCyan

@Composable
fun NearbyDiscoveryStatus(
    secondaryTextColor: Color,
    privacyNearbyDiscoveryDelegate: State<Boolean>
    ) {
    Text(
        text = if (privacyNearbyDiscoveryDelegate.value) "ON 🟢" else "OFF ⚪",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = if (privacyNearbyDiscoveryDelegate.value) GapporaConnectivityCyan else secondaryTextColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
