/*
 * Provides two composable lambdas for a locked-chats screen: a bold Saffron title and a 20 dp
 * Saffron unlock icon. Because they are top-level values, callers can pass the same lambda
 * instance to any composable slot that takes a composable with no arguments.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.Saffron

/**
 * The title text is a literal passed straight to Text, with Saffron colour and bold weight
 * overriding the default text style.
 */
internal val lockedChatsTitle: @Composable () -> Unit = {
                Text("Locked Signals", color = Saffron, fontWeight = FontWeight.Bold)
            }

/**
 * Positional arguments are image, accessibility description, modifier and tint, so Saffron colours
 * the icon.
 */
internal val unlockChatIcon: @Composable () -> Unit = {
                    Icon(Icons.Default.LockOpen, "Unlock Chat", Modifier.size(20.dp), Saffron)
                }
