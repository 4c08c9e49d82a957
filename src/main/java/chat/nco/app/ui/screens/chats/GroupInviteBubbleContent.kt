/*
 * Renders a chat bubble row that invites the user into a group, with a Join button that passes the
 * group id, context and navigation callback to GroupInviteJoinAction. The class is itself a
 * composable lambda. A caller can pass an instance wherever @Composable () -> Unit content is
 * expected, and Compose calls invoke to draw it.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary

/** Group-invite row: label + Join. */
internal class GroupInviteBubbleContent(
    private val grpId: String,
    private val context: Context,
    private val onNavigateToGroup: (String) -> Unit
) : @Composable () -> Unit {
    /**
     * invoke runs inside the caller's composition. Its three constructor values are read only when
     * the Join button builds its click action.
     */
    @Composable
    override fun invoke() {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier.padding(8.dp)
                        ) {
                            // The 36 dp circle holds a 20 dp icon, which leaves 8 dp of tinted
                            // background on each side. The 0.2 alpha keeps the same blue lighter
                            // behind the full-tint icon.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(GapporaCommBlue.copy(alpha = 0.2f)),
                                contentAlignment = Alignment.Center
                            ) {
                                // contentDescription is null, so accessibility services skip the
                                // icon, and the heading text next to it names the row.
                                Icon(
                                    imageVector = Icons.Default.GroupAdd,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = GapporaCommBlue
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) makes the text column take all the width left after the
                            // icon, spacer and button, which pushes the button to the row's end.
                            // It resolves only because this block runs in the Row's scope.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "Group Invite \uD83D\uDC65",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Join group conversation",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = SlateTextSecondary,
                                    fontSize = 10.sp
                                )
                            }
                            // A new GroupInviteJoinAction is built on every recomposition. It
                            // captures grpId, context and onNavigateToGroup, so the click needs no
                            // other state from this bubble.
                            androidx.compose.material3.Button(
                                onClick = GroupInviteJoinAction(grpId, context, onNavigateToGroup),
                                modifier = Modifier.height(30.dp),
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                    containerColor = GapporaCommBlue
                                ),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
                            ) {
                                androidx.compose.material3.Text("Join", fontSize = 11.sp)
                            }
                        }
    }
}
