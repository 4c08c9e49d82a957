package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary
import chat.nco.app.ui.theme.VerifiedBlue

@Composable
internal fun GroupInfoItem(
    itemScope: LazyItemScope,
    currentChat: ChatSummary?,
    groupDetails: MutableState<GroupDetails?>,
) {
    with(itemScope) {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            val details = groupDetails.value
            // The "G" fallback applies only when both titles are null. A title that is an empty
            // string gives an empty initial, so the avatar shows no letter.
            val title = details?.title ?: currentChat?.title ?: "G"
            // uppercase() can return more than one character for some letters, such as "ß"
            // becoming "SS".
            val initial = title.take(1).uppercase()
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // clip comes before background so the tinted fill stays inside the circle and does
                // not fill the square corners.
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(GapporaCommBlue.copy(alpha = 0.2f))
                        .border(2.dp, GapporaCommBlue, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = initial, color = GapporaCommBlue, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    text = details?.title ?: currentChat?.title ?: "Group",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(4.dp))
                // An explicit member count takes priority over the size of the member list. When
                // nothing is known the header reads "Group · 1 members".
                val mc = details?.memberCount ?: currentChat?.memberCount ?: details?.members?.size ?: 1
                Text(
                    text = "Group · $mc members",
                    style = MaterialTheme.typography.bodyMedium,
                    color = SlateTextSecondary,
                )
                // A blank group description falls back to the chat's description
                val desc = details?.description?.ifBlank { currentChat?.description } ?: ""
                if (desc.isNotBlank()) {
                    // The spacer sits inside the check so a missing description leaves no extra
                    // gap between the count and the transport label.
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = desc,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Authenticated TLS Transport · Gappora",
                    style = MaterialTheme.typography.labelSmall,
                    color = VerifiedBlue,
                )
            }
        }
    }
}
