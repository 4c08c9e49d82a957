/*
 * Draws one lazy-list item for the current user's own status: a round "Me" avatar, a title, a
 * one-line subtitle and, when a status exists, two trailing icon buttons, followed by a divider.
 * Every branch depends on whether latestMyStatus is null. With no status, the row shows a plain
 * avatar with a plus badge and a hint, and tapping it opens the create dialog. With a status, the
 * avatar gets a coloured ring and fill, the subtitle adds up the entries in myStatuses, and
 * tapping the row passes the newest status id to onStatusClick. The item changes no data itself:
 * it only sets the caller's showCreateDialog and showMyUpdatesSheet flags to true or invokes
 * onStatusClick, and it leaves resetting those flags to their owner.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

class StatusScreenMyStatusItem(
    private val latestMyStatus: UserStatusStory?,
    private val onStatusClick: (String) -> Unit,
    private val dividerColor: Color,
    private val showCreateDialog: MutableState<Boolean>,
    private val surfaceVariantColor: Color,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val myStatuses: State<List<UserStatusStory>>,
    private val showMyUpdatesSheet: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        itemScope.apply {
                                    // clickable comes before padding in the modifier chain, so the
                                    // padded margin around the content also reacts to taps.
                                    // SpaceBetween pushes the trailing action buttons to the far
                                    // right edge.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(
                                                onClick = {
                                                    if (latestMyStatus != null) {
                                                        // When a status exists, a row tap opens the viewer
                                                        // on the newest status's id. Otherwise it opens the
                                                        // create dialog, so the whole row doubles as the
                                                        // "add" target.
                                                        onStatusClick(latestMyStatus.id)
                                                    } else {
                                                        showCreateDialog.value = true
                                                    }
                                                }
                                            )
                                            .padding(horizontal = 16.dp, vertical = 14.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The 54dp slot is larger than either avatar (52dp or
                                            // 50dp) and aligns its content to the top start. This
                                            // leaves room for the 20dp plus badge, which aligns
                                            // BottomEnd and so extends 4dp past the 50dp avatar on
                                            // each axis.
                                            Box(
                                                modifier = Modifier.size(54.dp),
                                                contentAlignment = Alignment.TopStart
                                            ) {
                                                if (latestMyStatus != null) {
                                                    // The order of the modifiers shapes the ring. The
                                                    // 2.5dp cyan border is drawn inside the 52dp circle,
                                                    // and the 3dp padding then leaves a 0.5dp gap before
                                                    // the fill. The second clip keeps that inner 46dp
                                                    // fill (52 − 2×3) circular. The fill colour comes
                                                    // from the status's backgroundColorHex, passed
                                                    // through safeParseColor.
                                                    Box(
                                                        modifier = Modifier
                                                            .size(52.dp)
                                                            .clip(CircleShape)
                                                            .border(2.5.dp, GapporaConnectivityCyan, CircleShape)
                                                            .padding(3.dp)
                                                            .clip(CircleShape)
                                                            .background(safeParseColor(latestMyStatus.backgroundColorHex)),
                                                        contentAlignment = Alignment.Center
                                                    ) {
                                                        // The label is white at a fixed 16sp, so it stays
                                                        // readable on whatever colour the status background
                                                        // uses.
                                                        Text(
                                                            text = "Me",
                                                            color = Color.White,
                                                            fontSize = 16.sp,
                                                            fontWeight = FontWeight.Bold
                                                        )
                                                    }
                                                } else {
                                                    // With no status there is no ring. The avatar uses
                                                    // the caller's surfaceVariantColor and
                                                    // primaryTextColor, so it follows the theme instead
                                                    // of a status colour.
                                                    Box(
                                                        modifier = Modifier
                                                            .size(50.dp)
                                                            .clip(CircleShape)
                                                            .background(surfaceVariantColor),
                                                        contentAlignment = Alignment.Center
                                                    ) {
                                                        Text(
                                                            text = "Me",
                                                            color = primaryTextColor,
                                                            fontWeight = FontWeight.Bold
                                                        )
                                                    }
                                                    // Plus icon
                                                    Box(
                                                        modifier = Modifier
                                                            .size(20.dp)
                                                            .clip(CircleShape)
                                                            .background(GapporaCommBlue)
                                                            .align(Alignment.BottomEnd),
                                                        contentAlignment = Alignment.Center
                                                    ) {
                                                        // The badge is decorative. The whole row already
                                                        // opens the create dialog in this branch, and "Add"
                                                        // is the label that accessibility services read for
                                                        // it.
                                                        Icon(
                                                            imageVector = Icons.Default.Add,
                                                            contentDescription = "Add",
                                                            modifier = Modifier.size(15.dp),
                                                            tint = Color.White
                                                        )
                                                    }
                                                }
                                            }
                                            Spacer(Modifier.width(14.dp))
                                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                                Text(
                                                    text = "My status (मेरा स्टेटस)",
                                                    color = primaryTextColor,
                                                    fontWeight = FontWeight.SemiBold,
                                                    style = MaterialTheme.typography.titleMedium
                                                )
                                                // The status branch combines two sources: createdAt
                                                // comes from latestMyStatus, while the count and the
                                                // views come from the whole myStatuses list.
                                                if (latestMyStatus != null) {
                                                    val activeCount = myStatuses.value.size
                                                    // The count prefix appears only for more than one
                                                    // entry. With 3 entries the label is "3 active
                                                    // updates · " followed by createdAt. With 1 or 0
                                                    // entries it is createdAt alone.
                                                    val createdLabel = if (activeCount > 1) "$activeCount active updates · ${latestMyStatus.createdAt}" else latestMyStatus.createdAt
                                                    // Adds up viewCount over every entry. For example,
                                                    // views of 4, 0 and 7 give 11, and an empty list
                                                    // gives 0.
                                                    val totalMyStatusViews = myStatuses.value.sumOf { it.viewCount }
                                                    // A full example reads "3 active updates ·
                                                    // <createdAt> · 👁️ 11 views".
                                                    Text(
                                                        text = "$createdLabel · 👁️ $totalMyStatusViews views",
                                                        color = GapporaConnectivityCyan,
                                                        style = MaterialTheme.typography.bodySmall
                                                    )
                                                } else {
                                                    // This hint matches the row's click behaviour when
                                                    // there is no status, where a tap opens the create
                                                    // dialog.
                                                    Text(
                                                        text = "Tap to add status update",
                                                        color = secondaryTextColor,
                                                        style = MaterialTheme.typography.bodySmall
                                                    )
                                                }
                                            }
                                        }
                                        // The trailing buttons exist only when a status exists.
                                        // Without one, the row itself is the add target, so a
                                        // separate add button would be redundant.
                                        if (latestMyStatus != null) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // The IconButton handles its own click, so tapping
                                                // it sets showCreateDialog without also firing the
                                                // row's onStatusClick.
                                                IconButton(onClick = { showCreateDialog.value = true }) {
                                                    Icon(Icons.Default.Add, contentDescription = "Add Status", tint = GapporaConnectivityCyan)
                                                }
                                                // Sets the caller's flag for the sheet listing the
                                                // user's updates. Nothing here sets it back to
                                                // false.
                                                IconButton(onClick = { showMyUpdatesSheet.value = true }) {
                                                    // The eye glyph is drawn by hand on a 22dp canvas
                                                    // instead of coming from an icon set, and it takes
                                                    // its colour from secondaryTextColor.
                                                    Canvas(modifier = Modifier.size(22.dp)) {
                                                        // The stroke is given in dp and converted to pixels
                                                        // with the current density, so the ring keeps the
                                                        // same visual thickness on every screen.
                                                        val strokeWidth = 1.5.dp.toPx()
                                                        // The radius scales with the canvas width. On the
                                                        // 22dp canvas the ring radius is 6.6dp and the
                                                        // filled pupil is 0.35 of that, about 2.3dp. Both
                                                        // are centred on the canvas midpoint.
                                                        val radius = size.width * 0.3f
                                                        // Draw eye ring
                                                        drawCircle(
                                                            color = secondaryTextColor,
                                                            radius = radius,
                                                            center = Offset(size.width * 0.5f, size.height * 0.5f),
                                                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = strokeWidth)
                                                        )
                                                        // Draw eye pupil
                                                        drawCircle(
                                                            color = secondaryTextColor,
                                                            radius = radius * 0.35f,
                                                            center = Offset(size.width * 0.5f, size.height * 0.5f)
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The divider sits outside the Row but inside the same item,
                                    // so every rendering of this item ends with a 0.8dp line in
                                    // dividerColor, whichever branch ran.
                                    HorizontalDivider(thickness = 0.8.dp, color = dividerColor)
        }
    }
}
