/*
 * Draws the chats title row: the user's avatar followed by the app name, with the whole row
 * invoking onProfileClick. When avatarBitmap is present it is shown cropped into a 36 dp circle.
 * Otherwise a tinted circle shows letters taken from myName. Reading myName.value during
 * composition makes the header recompose whenever the name changes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy

// Title row: profile avatar (photo or initials) followed by the app name.
@Composable
fun ChatsHeader(onProfileClick: () -> Unit, avatarBitmap: android.graphics.Bitmap?, myName: State<String>) {
    // The click handler sits on the Row, so taps on the title text open the profile too, not just
    // taps on the avatar.
    Row(
        modifier = Modifier.clickable { onProfileClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A non-null bitmap always takes priority over the initials; null falls through to the
        // Box.
        if (avatarBitmap != null) {
            Image(
                bitmap = avatarBitmap.asImageBitmap(),
                contentDescription = "My Profile Photo",
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .border(2.dp, GapporaCommBlue, CircleShape),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
        } else {
            // Kept at the same 36 dp as the photo so the title does not shift between the two
            // cases; its border is thinner, 1.5 dp against 2 dp.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(GapporaPrimaryNavy.copy(alpha = 0.4f))
                    .border(1.5.dp, GapporaCommBlue, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Uses the first two characters of the name, not the first letter of each word:
                // "anna lee" gives "AN". A one-character name shows one letter, and an empty name
                // leaves the circle blank.
                Text(
                    text = myName.value.take(2).uppercase(),
                    color = GapporaConnectivityCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        
        Spacer(Modifier.width(10.dp))
        
        Text(
            text = "GAPPORA",
            color = GapporaCommBlue,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp
        )
    }
}
