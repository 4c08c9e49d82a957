/*
 * Calls tab. CallsTabContent collects three repository flows (call records, chats and theme) and
 * recomposes when any of them changes. Records are shown in the order the flow gives them. An
 * empty list produces a centred "No calls yet" message and hides the clear button. Before either
 * call callback runs, the local chatKeyFor turns the record's contact name into a chat id, using
 * the most recently collected chat list.
 */
package chat.nco.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.CallRecord
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Calls tab: the call history, newest first, with a voice and a video button on each row to call
 * back, and a clear action. The callbacks get the chat id of the record's contact (the call route
 * takes a chat id); a name no chat carries is passed as it is and the call manager refuses it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallsTabContent(
    onVoiceCallClick: (String) -> Unit,
    onVideoCallClick: (String) -> Unit
) {
    // Delegated with by, so each read returns the flow's current value and any change recomposes
    // this function.
    val records by DemoDataRepository.callRecords.collectAsState()
    val chats by DemoDataRepository.chats.collectAsState()
    val currentTheme by DemoDataRepository.appTheme.collectAsState()
    // Only LIGHT_FOREST selects the light palette, as on the other tabs.
    val isLight = currentTheme == AppThemeMode.LIGHT_FOREST
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    // In light mode this is a fixed colour literal; dark mode uses the theme's secondary text
    // colour.
    val secondaryTextColor = if (isLight) Color(0xFF64748B) else SlateTextSecondary

    // Matches by exact, case-sensitive title, and the first match wins when two chats share a
    // title. For example, a record for "Ops" with a chat titled "Ops" whose id is "c7" gives "c7";
    // with no such chat it gives "Ops" itself.
    fun chatKeyFor(record: CallRecord): String =
        chats.firstOrNull { it.title == record.contactName }?.id ?: record.contactName

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Calls", color = primaryTextColor) },
                actions = {
                    if (records.isNotEmpty()) {
                        // Clearing empties records, which on the next recomposition hides this
                        // button and switches the body to the empty message.
                        IconButton(onClick = { DemoDataRepository.clearCallRecords() }) {
                            Icon(Icons.Default.DeleteSweep, "Clear call history", tint = primaryTextColor)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        if (records.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No calls yet", color = secondaryTextColor, style = MaterialTheme.typography.bodyMedium)
            }
            // This returns only from the Scaffold content lambda, so the list below is not
            // composed.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by record id so they keep their identity when records change.
            // LazyColumn requires these ids to be unique within the list.
            items(records, key = { it.id }) { record ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.size(44.dp).clip(CircleShape).background(GapporaCommBlue.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar letter is the name's first character in upper case. An empty
                        // name gives an empty avatar rather than an error.
                        Text(record.contactName.take(1).uppercase(), color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                        // Missed calls show the name in red.
                        Text(
                            record.contactName,
                            color = if (record.isMissed) Color(0xFFE53935) else primaryTextColor,
                            fontWeight = FontWeight.SemiBold
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // isMissed is checked first, so a missed incoming call shows the
                            // missed icon rather than the received one.
                            Icon(
                                when {
                                    record.isMissed -> Icons.AutoMirrored.Filled.CallMissed
                                    record.isIncoming -> Icons.AutoMirrored.Filled.CallReceived
                                    else -> Icons.AutoMirrored.Filled.CallMade
                                },
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (record.isMissed) Color(0xFFE53935) else GapporaConnectivityCyan
                            )
                            Spacer(Modifier.width(4.dp))
                            // The timestamp and duration are shown exactly as the record holds
                            // them, with no formatting here.
                            Text(
                                "${record.timestamp} · ${record.durationText}",
                                color = secondaryTextColor,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    /**
                     * chatKeyFor runs at tap time, against the chat list from the latest
                     * recomposition.
                     */
                    IconButton(onClick = { onVoiceCallClick(chatKeyFor(record)) }) {
                        Icon(Icons.Default.Call, "Voice call ${record.contactName}", tint = GapporaCommBlue)
                    }
                    IconButton(onClick = { onVideoCallClick(chatKeyFor(record)) }) {
                        Icon(Icons.Default.Videocam, "Video call ${record.contactName}", tint = GapporaCommBlue)
                    }
                }
                // The divider is inside the item, so every row, including the last, is followed by
                // one.
                HorizontalDivider(color = if (isLight) Color(0xFFDCE4F0) else SlateDivider)
            }
        }
    }
}
