/*
 * Renders a small bold cyan text showing a shared speed string. It is packaged as an object that
 * can be passed wherever a composable lambda is expected.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Audio speed label.
 *
 * Shows the current playback speed on the audio player.
 */
internal class AudioSpeedLabel(
    private val audioSpeed: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading audioSpeed.value here subscribes this composable to the state, so writing a new
        // speed string elsewhere recomposes the label with the new text.
        Text(
            audioSpeed.value,
            color = GapporaConnectivityCyan,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
        )
    }
}
