/*
 * Renders a live speech transcription panel inside a column: a header row with a cyan dot and
 * title on the left and a secondary label on the right, then a divider, then a lazily built list
 * of subtitles. The caller owns both the LazyListState and the SnapshotStateList of subtitles.
 * Sharing the list state lets the caller scroll the panel, and the snapshot list lets its changes
 * be observed where it is read. Item rendering is handed off to CallSubtitleListContent.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.CallSubtitle
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
private fun ColumnScope.CallSubtitlesPanel(
    listState: LazyListState,
    subtitles: SnapshotStateList<CallSubtitle>
) {
    // The padding is applied after fillMaxSize, so the whole content is inset by 14dp from the
    // panel's edges.
    Column(modifier = Modifier.fillMaxSize().padding(14.dp)) {
        // SpaceBetween pushes the dot-and-title group to the start and the secondary label to the
        // end of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clip comes before the background, so the 8dp fill is drawn as a round dot
                // and not a square.
                Box(Modifier.size(8.dp).clip(CircleShape).background(GapporaConnectivityCyan))
                Spacer(Modifier.width(6.dp))
                Text("LIVE SPEECH TRANSCRIPTION", style = MaterialTheme.typography.labelSmall, color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold)
            }
            Text("Zero-Knowledge STT", style = MaterialTheme.typography.labelSmall, color = SlateTextSecondary, fontSize = 10.sp)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = SlateDivider)
        // CallSubtitleListContent is called with subtitles, and its result is invoked with this
        // LazyListScope, so the items it declares land in this list.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) { CallSubtitleListContent(subtitles)(this) }
    }
}
