/*
 * Renders a list of status viewers as lazy-list rows, each with a tinted circular badge holding
 * the username's first letter, the username, and a shortened viewed-at time. The list is read from
 * a MutableState each time the content is built, so replacing that state's list makes Compose
 * rebuild the rows.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.net.ServerStatusViewer
import chat.nco.app.ui.theme.GapporaCommBlue

/**
 * Implementing Function1 over LazyListScope lets an instance be passed directly as a LazyColumn
 * content lambda.
 */
internal class StatusViewerScreenLazyListContent(
    private val viewersListDelegate: MutableState<List<ServerStatusViewer>>,
) : Function1<LazyListScope, Unit> {
  public override operator fun invoke(
    lazyColumn: LazyListScope,
  ) {
    val viewers: List<ServerStatusViewer> by viewersListDelegate
    // Usernames serve as item keys, so they must be unique within the list, since LazyColumn
    // rejects duplicate keys.
    lazyColumn.items(
      count = viewers.size,
      // One stable key per viewer
      key = { index: Int -> viewers[index].username },
      contentType = { _: Int -> null },
    ) { index: Int ->
      val v: ServerStatusViewer = viewers[index]
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        Box(modifier = Modifier.size(36.dp).clip(CircleShape).background(color =
            GapporaCommBlue.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
          // An empty username yields an empty badge, because take(1) returns an empty string.
          Text(text = v.username.take(1).uppercase(), color = GapporaCommBlue, fontWeight =
              FontWeight.Bold)}
        Spacer(modifier = Modifier.width(12.dp))
        Column {
          Text(text = v.username, fontWeight = FontWeight.SemiBold)
          // For text shaped like yyyy-MM-ddTHH:mm:ss, take(16) drops the seconds and the T becomes
          // a space; shorter strings are kept whole.
          Text(text = "Viewed ${v.viewedAt.take(16).replace('T', ' ')}", color = Color.Gray, style
              = MaterialTheme.typography.labelSmall)
        }
      }
    }
  }
}
