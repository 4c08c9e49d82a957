/*
 * Shows the chats that are marked as locked, in a list that only stays open while the locked
 * folder is unlocked. The screen reads the theme, the chat list and the locked ids from
 * DemoDataRepository as Compose state, and narrows the chat list to the locked ones. While the
 * screen is shown, LockedChatsManager turns screen security on, watches the folder state and
 * closes the screen when the folder locks. Leaving by the system back gesture, the back arrow or
 * the lock action always locks the folder before calling onNavigateBack. LockedChatItemRow draws
 * one card per chat, with separate callbacks for opening the chat and for unlocking it.
 */
package chat.nco.app.ui.screens.chats

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaLightBackground
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * OptIn is required because TopAppBar is an experimental Material 3 API. Navigation is left to the
 * three callbacks, so the caller decides where back, a chat tap and settings lead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LockedChatsScreen(
    onNavigateBack: () -> Unit,
    onChatClick: (String) -> Unit,
    onSettingsClick: () -> Unit
) {
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and that value is passed to
    // setScreenSecurity as it is.
    val activity = context as? Activity
    // collectAsState recomposes the screen whenever the theme, chat list or locked id flows emit.
    val currentTheme by DemoDataRepository.appTheme.collectAsState()
    // Only LIGHT_FOREST counts as light, so every other theme mode gets the dark palette below.
    val isLight = currentTheme == AppThemeMode.LIGHT_FOREST
    val chats by DemoDataRepository.chats.collectAsState()
    val lockedChatIds by DemoDataRepository.lockedChatIds.collectAsState()

    // Ensure screen security is active while this screen is shown
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so security is switched on once each time the screen enters
        // composition, not on every recomposition.
        LockedChatsManager.setScreenSecurity(activity, true)
        onDispose {
            // A chat or settings opened from the unlocked folder stays secure; security goes off
            // once the folder is locked again.
            if (!LockedChatsManager.isFolderUnlocked.value) LockedChatsManager.setScreenSecurity(activity, false)
        }
    }

    // A folder that locks while this screen shows (auto re-lock after the app was in the
    // background) closes the screen as soon as it is in front again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so one collector is started for the life of the screen.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels the collection when the screen drops below RESUMED and starts
        // it again on return, so the folder state is read again when the screen comes back to the
        // front.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Any emission of false closes the screen, whatever caused the lock.
            LockedChatsManager.isFolderUnlocked.collect { unlocked -> if (!unlocked) onNavigateBack() }
        }
    }

    // Auto-lock on any back navigation out of this screen
    BackHandler {
        // The folder is locked before navigating back, so the lock has already been requested when
        // onDispose runs its unlocked check.
        LockedChatsManager.lockFolder()
        onNavigateBack()
    }

    // Recomputed only when chats or lockedChatIds change. The filter is "All" and the search is
    // empty, so only showLockedOnly narrows the list.
    val lockedChats = remember(chats, lockedChatIds) {
        DemoDataRepository.sortAndFilterChats(chats, filter = "All", searchQuery = "", lockedChatIds = lockedChatIds, showLockedOnly = true)
    }

    // Colors
    val bgColor = if (isLight) GapporaLightBackground else MaterialTheme.colorScheme.background
    // Cards, the top bar and primary text switch between the light surface colours and the slate
    // palette on the same isLight flag.
    val cardBg = if (isLight) GapporaLightSurface else SlateSurface
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    val secondaryTextColor = if (isLight) Color(0xFF4A5568) else SlateTextSecondary

    // The inner padding from Scaffold is applied to the list, so the first card starts below the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Locked Chats",
                        color = primaryTextColor,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        LockedChatsManager.lockFolder()
                        onNavigateBack()
                    }) {
                        // The back arrow repeats the BackHandler steps, lock then navigate, so
                        // both exits leave the folder locked.
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = primaryTextColor
                        )
                    }
                },
                actions = {
                    // Lock the folder again and leave
                    IconButton(onClick = {
                        LockedChatsManager.lockFolder()
                        Toast.makeText(context, "Locked chats hidden", Toast.LENGTH_SHORT).show()
                        onNavigateBack()
                    }) {
                        // This action does the same as the back arrow, but also shows a short
                        // toast before leaving.
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = "Lock",
                            tint = primaryTextColor
                        )
                    }
                    IconButton(onClick = onSettingsClick) {
                        // Its button calls onSettingsClick without lockFolder, unlike the back
                        // arrow and the lock action, so the folder stays unlocked while settings
                        // is shown.
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = "Settings",
                            tint = primaryTextColor
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isLight) GapporaLightSurface else SlateSurface
                )
            )
        },
        containerColor = bgColor
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The call returns a function, and that function is applied to this LazyListScope so
            // it can add the list items.
            LockedChatsScreenLazyContent(lockedChats, cardBg, primaryTextColor, secondaryTextColor, isLight, onChatClick, context)(this)
        }
    }
}

/**
 * One row for a locked chat. Colours come from the caller, so the row follows the screen's theme
 * choice without reading the theme itself.
 */
@Composable
internal fun LockedChatItemRow(
    chat: ChatSummary,
    isLight: Boolean,
    cardBg: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    onClick: () -> Unit,
    onUnlock: () -> Unit
) {
    // A tap anywhere on the card calls onClick. The unlock IconButton handles its own taps, so
    // pressing it calls only onUnlock.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = cardBg
        )
    ) {
        // The 12 dp padding sits inside the card. The spacing between cards comes from the list's
        // spacedBy.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(GapporaCommBlue.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) keeps at most the first character, so a title "alice" shows "A" and an
                // empty title shows an empty circle.
                Text(
                    text = chat.title.take(1).uppercase(),
                    color = GapporaCommBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Gap between the avatar and the text column. The column's weight then takes all width
            // left over between the avatar and the unlock button.
            Spacer(modifier = Modifier.width(12.dp))

            // Info
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween pushes the time to the right edge of the column.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the title shrink first, so a long title is cut to one line
                    // with an ellipsis and the time stays fully visible.
                    Text(
                        text = chat.title,
                        color = primaryTextColor,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    // lastMessageTime is shown as stored, with no formatting here.
                    Text(
                        text = chat.lastMessageTime,
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The preview is limited to one line, so every card keeps the same height whatever
                // the message length.
                Text(
                    text = chat.lastMessage,
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Keeps the text column from running into the unlock button.
            Spacer(modifier = Modifier.width(8.dp))

            // Unlock button (per-chat unlock)
            IconButton(
                onClick = onUnlock
            ) {
                // The icon's tint is fixed to GapporaCommBlue, so it looks the same in both
                // themes.
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = "Unlock",
                    tint = GapporaCommBlue
                )
            }
        }
    }
}
