/*
 * Shows one broadcast channel as a screen: a top bar with the channel name and a share action, a
 * scrolling timeline of post cards, and a bottom bar where only owners can publish. Channels,
 * posts, theme and chats come from DemoDataRepository flows collected as Compose state, so any
 * repository update recomposes the screen. Posts for the channel are requested when the screen
 * enters composition. Post cards pass reaction and share taps up through callbacks. The screen
 * keeps the share dialog's open flag and the selected post in remembered state, and the dialog
 * sends one text either into a chosen non-community chat or through the system share chooser.
 */
package chat.nco.app.ui.screens.channels

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.Channel
import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Holds composable lambdas that read no screen state, so the dialog title, cancel label and share
 * button content are the same instances on every recomposition rather than new lambdas each time.
 */
private object ChannelDetailScreenSingletons {
    val cancelShareLabel: @Composable () -> Unit = @Composable {
        Text("Cancel Share", fontWeight = FontWeight.Bold)
    }
    val shareInvitationTitle: @Composable () -> Unit = @Composable {
        Text("Share Channel Invitation", fontWeight = FontWeight.Bold)
    }
    /**
     * Has a RowScope receiver because it is passed as the content slot of OutlinedButton, which
     * lays its content out in a row.
     */
    val shareViaLauncherLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Share via Global App Launcher")
    }
}

/**
 * Opt-in is needed because TopAppBar is an experimental Material 3 API. The screen takes only an
 * id and a back callback and reads everything else from the repository, so it can open for an id
 * whose channel is not in the loaded list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelDetailScreen(
    channelId: String,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // collectAsState keeps the latest value of each flow and recomposes when it changes, and the
    // by delegate makes the reads below plain values.
    val channels by DemoDataRepository.channels.collectAsState()
    val allPosts by DemoDataRepository.channelPosts.collectAsState()
    val currentTheme by DemoDataRepository.appTheme.collectAsState()

    // When no loaded channel has this id, a placeholder Channel built from the id and generic text
    // is used, so the title bar and cards still have a name and id to show.
    val channel = channels.firstOrNull { it.id == channelId } ?: Channel(channelId, "Channel", "Broadcast channel", "@channel")
    // Posts are held in a map keyed by channel id; a channel with no entry shows an empty
    // timeline.
    val posts = allPosts[channelId] ?: emptyList()

    // Trigger channel posts fetch if accessed
    LaunchedEffect(channelId) {
        // Keyed on channelId, so the fetch runs when the screen first composes and again only if
        // the id changes, not on every recomposition.
        DemoDataRepository.fetchChannelPosts(channelId)
    }

    // Only LIGHT_FOREST counts as light; every other theme mode takes the slate text and divider
    // colors.
    val isLight = currentTheme == AppThemeMode.LIGHT_FOREST
    val screenBg = MaterialTheme.colorScheme.background
    val cardBg = MaterialTheme.colorScheme.surface
    val cardVariantBg = MaterialTheme.colorScheme.surfaceVariant
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    val secondaryTextColor = if (isLight) Color(0xFF64748B) else SlateTextSecondary
    val dividerColor = if (isLight) Color(0xFFDCE4F0) else SlateDivider

    // These survive recomposition but not leaving the screen. A null selectedPostForShare means
    // the dialog shares the channel itself rather than a post.
    var postInputText by remember { mutableStateOf("") }
    var showShareSheet by remember { mutableStateOf(false) }
    var selectedPostForShare by remember { mutableStateOf<ChannelPost?>(null) }

    // Read only by the share dialog, to list chats an invitation can be sent into.
    val chats by DemoDataRepository.chats.collectAsState()

    // Scaffold hands paddingValues to the content so the list sits between the bars. Each card's
    // reaction is sent to the repository and a toast naming the emoji shows at once; a second
    // toast appears only if the repository reports failure.
    Scaffold(
        containerColor = screenBg,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = channel.name,
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The subtitle is fixed text and does not come from the channel.
                        Text(
                            text = "Broadcast channel",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = primaryTextColor
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            selectedPostForShare = null
                            showShareSheet = true
                        },
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(cardVariantBg)
                    ) {
                        // The top-bar share clears any selected post before opening, so the dialog
                        // builds the channel invitation instead of reusing a post left from an
                        // earlier share.
                        Icon(
                            imageVector = Icons.Filled.Share,
                            contentDescription = "Share channel",
                            tint = primaryTextColor
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        bottomBar = {
            if (channel.isOwner) {
                // Owners get an input row here; every other viewer gets a fixed notice in the same
                // place.
                Surface(
                    color = cardBg,
                    tonalElevation = 6.dp
                ) {
                    Column {
                        // Thin divider that separates the input bar from the timeline above it.
                        HorizontalDivider(thickness = 0.6.dp, color = dividerColor)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the field all width left after the send button, so
                            // long text never pushes the button off the row.
                            TextField(
                                value = postInputText,
                                onValueChange = { postInputText = it },
                                modifier = Modifier.weight(1f),
                                placeholder = {
                                    Text("Broadcast to ${channel.name}...", color = secondaryTextColor)
                                }
                            )
                            // Empty or whitespace-only input does nothing. Non-blank input clears
                            // the field, and a confirmation toast follows once the post is accepted.
                            IconButton(
                                onClick = {
                                    if (postInputText.isNotBlank()) {
                                        // The post goes to the channel; a refusal shows as a toast.
                                        DemoDataRepository.postToChannel(channelId, postInputText) { ok, err ->
                                            if (!ok) DemoDataRepository.postToast(err ?: "Post failed")
                                            else DemoDataRepository.postToast("Post published")
                                        }
                                        // The field is cleared as soon as the call is made, not
                                        // inside the callback, so the typed text is gone whether
                                        // the post later succeeds or not.
                                        postInputText = ""
                                    }
                                }
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Send,
                                    contentDescription = "Publish",
                                    tint = GapporaCommBlue
                                )
                            }
                        }
                    }
                }
            } else {
                // Slightly translucent surface for the read-only notice, with lower elevation than
                // the owner bar.
                Surface(
                    color = cardBg.copy(alpha = 0.95f),
                    tonalElevation = 2.dp
                ) {
                    Text(
                        text = "Only channel admins can post messages",
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    )
                }
            }
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Render channel posts timeline
            items(posts) { post ->
                ChannelPostCard(
                    post = post,
                    channel = channel,
                    isLight = isLight,
                    cardBg = cardBg,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    dividerColor = dividerColor,
                    onReact = { emoji ->
                        DemoDataRepository.reactToChannelPost(channelId, post.id, emoji) { ok, err ->
                            if (!ok) DemoDataRepository.postToast(err ?: "Reaction failed")
                        }
                        Toast.makeText(context, "Reacted with $emoji", Toast.LENGTH_SHORT).show()
                    },
                    onShare = {
                        selectedPostForShare = post
                        showShareSheet = true
                    }
                )
            }
        }
    }

    // Share dialog for inviting existing contacts
    if (showShareSheet) {
        // With a selected post the text quotes it, then adds a line to follow the channel; without
        // one it is only the invitation line. The chat rows and the system share both send this
        // same string, rebuilt on each recomposition while the dialog is open.
        val shareText = selectedPostForShare?.let { post ->
            "📢 Check out this post from '${channel.name}':\n\n\"${post.text}\"\n\nFollow '${channel.name}' on Parlo: https://parlo.example/c/${channel.id}"
        } ?: "📢 Follow '${channel.name}' on Parlo for official updates: https://parlo.example/c/${channel.id}"

        // Every way out, whether an outside tap, either button, a chat row or the system share,
        // sets showShareSheet to false and selectedPostForShare to null, so the next open starts
        // with no post selected.
        AlertDialog(
            onDismissRequest = { showShareSheet = false; selectedPostForShare = null },
            title = ChannelDetailScreenSingletons.shareInvitationTitle,
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                ) {
                    // Intro line naming the channel above the contact list.
                    Text(
                        text = "Send invitation to follow ${channel.name} to existing contacts:",
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Gap between the intro text and the list or empty message.
                    Spacer(modifier = Modifier.height(10.dp))

                    // Filter only direct contacts excluding community chats
                    val contactChats = chats.filter { !it.isCommunity }
                    // Community chats are filtered out, so a user whose chats are all communities
                    // sees the empty message rather than an empty list.
                    if (contactChats.isEmpty()) {
                        Text("No contacts found", color = secondaryTextColor)
                    } else {
                        // weight(1f, fill = false) lets the list size to its rows but stop at the
                        // column's 380dp cap, which keeps the system share button below visible;
                        // without a bounded height a LazyColumn inside the Column cannot measure.
                        LazyColumn(
                            modifier = Modifier.weight(1f, fill = false)
                        ) {
                            // One tappable row per contact chat; a tap sends the invitation and
                            // closes the dialog in a single step.
                            items(contactChats) { chat ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The invitation goes into that chat first.
                                            DemoDataRepository.sendMessage(chat.id, shareText)
                                            // The confirmation shows right after sendMessage
                                            // returns; nothing here waits for or checks a result
                                            // from it.
                                            Toast.makeText(context, "Invitation sent to ${chat.name}", Toast.LENGTH_SHORT).show()
                                            showShareSheet = false
                                            selectedPostForShare = null
                                        }
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Chat name over a hint line; the row carries no avatar or
                                    // last message.
                                    Column {
                                        Text(
                                            text = chat.name,
                                            color = primaryTextColor,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Text(
                                            text = "Tap to send invitation",
                                            color = secondaryTextColor,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                                // Drawn after every row, including the last, above the share
                                // button spacer.
                                HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
                            }
                        }
                    }

                    // Gap between the contact list and the system share button.
                    Spacer(modifier = Modifier.height(12.dp))
                    // Fallback global share menu option
                    OutlinedButton(
                        onClick = {
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                // text/plain with EXTRA_TEXT is the standard ACTION_SEND form, so
                                // any installed app that accepts shared text appears in the
                                // chooser built below.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText)
                            }
                            context.startActivity(Intent.createChooser(sendIntent, "Share channel"))
                            showShareSheet = false
                            selectedPostForShare = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = ChannelDetailScreenSingletons.shareViaLauncherLabel
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showShareSheet = false; selectedPostForShare = null }) {
                    // Invokes the stored label lambda from the singleton object inside the
                    // button's row.
                    ChannelDetailScreenSingletons.cancelShareLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = remember { { showShareSheet = false; selectedPostForShare = null } }) {
                    // Both buttons close the dialog the same way; this one's handler is wrapped in
                    // remember so the lambda is kept across recompositions.
                    Text("Close", color = secondaryTextColor)
                }
            },
            containerColor = cardBg
        )
    }
}

/**
 * Draws one post as a card: a header with the channel initial, name, optional verified mark,
 * timestamp and share button, then the post text, then a footer with the view count and a row of
 * reaction chips. It holds no state of its own; colors come from the caller, and taps leave only
 * through onReact, which receives the emoji, and onShare.
 */
@Composable
fun ChannelPostCard(
    post: ChannelPost,
    channel: Channel,
    isLight: Boolean,
    cardBg: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onReact: (String) -> Unit,
    onShare: () -> Unit
) {
    // Rounded card with a light elevation, filled with the caller's surface color so it follows
    // the theme.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.5.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Post author credentials header
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // 32dp circle with a faint tint of the accent color behind the initial.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(GapporaCommBlue.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The initial is the first character uppercased; an empty name gives an empty
                    // circle, since take(1) on an empty string returns an empty string.
                    Text(
                        text = channel.name.take(1).uppercase(),
                        color = GapporaCommBlue,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) lets the name and timestamp take the middle space, which pushes the
                // share button to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = channel.name,
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The verified mark appears only for verified channels and has a null
                        // contentDescription, so screen readers treat it as decoration beside the
                        // name.
                        if (channel.isVerified) {
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(
                                imageVector = Icons.Filled.Verified,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = GapporaCommBlue
                            )
                        }
                    }
                    // The timestamp is shown as the stored string, with no parsing or formatting
                    // here.
                    Text(
                        text = post.timestamp,
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Share taps go up to the screen, which records this post as the one to quote in
                // the dialog.
                IconButton(onClick = onShare) {
                    Icon(
                        imageVector = Icons.Filled.Share,
                        contentDescription = "Share",
                        modifier = Modifier.size(18.dp),
                        tint = secondaryTextColor
                    )
                }
            }

            // Spacing between the header row and the post body.
            Spacer(modifier = Modifier.height(10.dp))

            // Core text body
            Text(
                text = post.text,
                color = primaryTextColor,
                lineHeight = 20.sp,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(12.dp))
            // Divider between the post body and the stats footer, framed by the spacers around it.
            HorizontalDivider(thickness = 0.6.dp, color = dividerColor)
            Spacer(modifier = Modifier.height(8.dp))

            // SpaceBetween keeps the view count at the left edge and the reaction chips at the
            // right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // View Count
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Visibility,
                        contentDescription = "Views",
                        modifier = Modifier.size(14.dp),
                        tint = secondaryTextColor
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // views is printed with toString, so 1200 shows as 1200 with no shortening.
                    Text(
                        text = post.views.toString(),
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // Emoji Reactions list
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The chip set is fixed at five emojis; counts stored under any other emoji
                    // key are never shown.
                    val availableEmojis = listOf("👍", "❤️", "🔥", "👏", "🎉")
                    availableEmojis.forEach { emoji ->
                        val currentCount = post.reactions[emoji] ?: 0
                        // The highlight depends only on the count being above zero. For example,
                        // reactions holding 3 under the fire emoji draw that chip tinted with a
                        // border and the number 3, while a missing key reads as 0 and draws a
                        // plain chip with no number.
                        val hasReacted = currentCount > 0
                        // clip comes before clickable so the touch ripple stays inside the rounded
                        // chip shape instead of spreading to a rectangle.
                        Surface(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { onReact(emoji) },
                            shape = RoundedCornerShape(12.dp),
                            color = if (hasReacted) GapporaCommBlue.copy(alpha = 0.2f) else Color.Transparent,
                            border = if (hasReacted) BorderStroke(1.dp, GapporaCommBlue) else null
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The emoji itself is always drawn, so every chip stays tappable
                                // even at zero.
                                Text(text = emoji, fontSize = 12.sp)
                                // The count text and its spacer are added only when the count is
                                // above zero, which keeps unused chips narrow.
                                if (currentCount > 0) {
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        text = currentCount.toString(),
                                        color = if (hasReacted) GapporaCommBlue else secondaryTextColor,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
