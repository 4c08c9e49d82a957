/*
 * Draws a dark, rounded badge with a faint cyan outline that shows the text held in
 * currentVisibleDate. The value is read inside Text, so the badge recomposes each time that state
 * changes. A caller can therefore feed it the date string from CurrentVisibleDate while the list
 * scrolls.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Badge flotante que muestra la fecha del primer mensaje visible en la lista
 * mientras se hace scroll.
 */
@Composable
internal fun CurrentDateBadge(animatedVisibilityScope: AnimatedVisibilityScope, currentVisibleDate: State<String>) {
                            // One shape is shared by the Surface fill and the border modifier, so
                            // the outline follows the same 16dp rounded corners. A different shape
                            // in either place would draw an outline that no longer matches the
                            // fill.
                            val badgeShape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
                            // An alpha of 0.94 leaves the fill almost opaque, so messages under
                            // the badge show through only faintly.
                            Surface(
                                shape = badgeShape,
                                color = Color(0xFF0F172A).copy(alpha = 0.94f),
                                shadowElevation = 6.dp,
                                modifier = Modifier
                                    .border(1.dp, GapporaConnectivityCyan.copy(alpha = 0.45f), badgeShape)
                            ) {
                                // The text is padded inside the Surface, so the badge grows to fit
                                // the date string.
                                Text(
                                    text = currentVisibleDate.value,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.Medium
                                    ),
                                    color = Color.White.copy(alpha = 0.9f),
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                                )
                            }
}
