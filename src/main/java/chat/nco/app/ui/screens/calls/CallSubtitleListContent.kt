/*
 * Renders each live call subtitle as one row of a LazyColumn, since an instance can be passed
 * wherever a LazyListScope content lambda is expected. Because the rows read a SnapshotStateList,
 * adding or removing subtitles updates the list. Each row stacks the speaker and timestamp, the
 * original text, and then a tinted box that holds SubtitleText.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.CallSubtitle
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy
import chat.nco.app.ui.theme.SlateTextSecondary

// Builds the LazyColumn rows for the live call subtitles.
internal class CallSubtitleListContent(
    private val subtitles: SnapshotStateList<CallSubtitle>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by each subtitle's id so they keep their place and state as items arrive.
        // Ids must be unique within the list, because Compose rejects duplicate keys.
        lazyColumn.items(
            items = subtitles,
            key = { it.id },
        ) { sub ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // SpaceBetween pushes the speaker name to the start of the row and the timestamp
                // to the far end.
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text(sub.speakerName, fontWeight = FontWeight.Bold, color = GapporaConnectivityCyan, style = MaterialTheme.typography.labelSmall)
                    Text(sub.timestamp, color = SlateTextSecondary, style = MaterialTheme.typography.labelSmall, fontSize = 10.sp)
                }
                Spacer(Modifier.height(2.dp))
                Text(sub.originalText, color = SlateTextSecondary, style = MaterialTheme.typography.bodySmall, fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
                // Navy at 25% alpha gives a faint backing that sets SubtitleText apart from the
                // original text above it.
                Surface(color = GapporaPrimaryNavy.copy(alpha = 0.25f), shape = RoundedCornerShape(8.dp)) {
                    SubtitleText(sub)
                }
            }
        }
    }
}
