/*
 * Fills a lazy list with live subtitles in order: a placeholder when there is nothing to show, one
 * row per finished subtitle, then the in-progress partial text last. Each row shows the speaker
 * and timestamp, then the translated text, with the original text under it when useful.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.data.models.CallSubtitle
import chat.nco.app.data.repository.DemoDataRepository

internal class LiveSubtitleItems(
    private val subtitles: List<CallSubtitle>,
    private val partialSubtitle: String,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The placeholder appears only when both sources are empty, so a blank partial alongside
        // finished subtitles shows none.
        if (subtitles.isEmpty() && partialSubtitle.isBlank()) {
            lazyColumn.item { LiveSubtitleEmptyItem() }
        }
        lazyColumn.items(
            count = subtitles.size,
        ) { idx ->
            val sub = subtitles[idx]
            // A speaker named literally "You" or matching the current user name is treated as the
            // local user, and both render as the same green "🎤 You" label.
            val isMe = sub.speakerName == "You" || sub.speakerName == DemoDataRepository.myUserName.value
            Column(modifier = Modifier.padding(vertical = 3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (isMe) "🎤 You" else "🟢 ${sub.speakerName}",
                        color = if (isMe) Color(0xFF4ADE80) else Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = sub.timestamp, color = Color(0xFF64748B), fontSize = 10.sp)
                }
                Text(text = sub.translatedText, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The original is shown only when it is non-blank and differs from the
                // translation, e.g. "hola" under "hello".
                if (sub.originalText != sub.translatedText && sub.originalText.isNotBlank()) {
                    Text(text = "(${sub.originalText})", color = Color(0xFF94A3B8), fontSize = 11.sp)
                }
            }
        }
        // The partial goes after every finished row, so it reads as the newest line.
        if (partialSubtitle.isNotBlank()) {
            lazyColumn.item { PartialSubtitleItem(partialSubtitle) }
        }
    }
}
