/*
 * Renders a small semibold white label naming the active camera, read from shared mutable state.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads isFrontCamera.value during composition, so any change to that MutableState recomposes the
 * label.
 */
@Composable
private fun FrontCameraLabel(isFrontCamera: MutableState<Boolean>) {
    // True selects the front-camera text and false the rear-camera text, each ending in an escaped
    // symbol.
    Text(
        if (isFrontCamera.value) "Front Camera \uD83D\uDCF8" else "Rear Camera \uD83D\uDD04",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}
