/*
 * Draws the four bottom navigation bar items, each tied to a fixed pager page index from 0 to 3.
 * An item shows as selected when the pager's currentPage equals its index, and tapping it launches
 * an animated scroll to that index in the caller's coroutine scope. All four items use the same
 * color setup, with the selected text color taken from the theme state. These indices must stay in
 * step with the pages MainScreenPagerContent renders and with the page count of 4.
 */
package chat.nco.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom navigation items for the four main pages; selecting an item moves the pager to that page.
@Composable
internal fun RowScope.MainScreenNavigationBarContent(
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    currentTheme: State<AppThemeMode>
) {
    // Page 0 is the chats page. The selected flag is recomputed from pagerState.currentPage on
    // each recomposition, so swiping the pager also moves the highlight, not just tapping.
    // animateScrollToPage is a suspend function and cannot run inside the click lambda directly,
    // so it is launched in the passed coroutineScope, which must stay active while the bar is
    // shown. Tapping the item that is already selected still launches a scroll to the same page.
    NavigationBarItem(
        selected = pagerState.currentPage == 0,
        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
        icon = {
            Icon(
                Icons.Default.Chat,
                contentDescription = null
            )
        },
        label = {
            Text(
                "Chats",
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = GapporaCommBlue,
            selectedTextColor = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) {
                // Reading currentTheme.value during composition makes these items recompose when
                // the theme changes. Only LIGHT_FOREST gets DarkBlueTitle; every other mode uses
                // GapporaConnectivityCyan. The indicator below is GapporaCommBlue at 15% opacity
                // (alpha 0.15f).
                DarkBlueTitle
            } else {
                GapporaConnectivityCyan
            },
            indicatorColor = GapporaCommBlue.copy(alpha = 0.15f),
            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
    // Page 1 is the status page. Each of the four items builds its own
    // NavigationBarItemDefaults.colors block, and these are copies of one another. A color change
    // must therefore be made in all four, or the items will look different when selected.
    NavigationBarItem(
        selected = pagerState.currentPage == 1,
        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(1) } },
        icon = {
            Icon(
                Icons.Default.RadioButtonChecked,
                contentDescription = null
            )
        },
        label = {
            Text(
                "Status",
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = GapporaCommBlue,
            selectedTextColor = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) {
                DarkBlueTitle
            } else {
                GapporaConnectivityCyan
            },
            indicatorColor = GapporaCommBlue.copy(alpha = 0.15f),
            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
    // Page 2 is labeled "Group", but MainScreenPagerContent renders CommunitiesScreen at this
    // index. The bare index is the only link between the label and the page, so reordering pages
    // means changing both files.
    NavigationBarItem(
        selected = pagerState.currentPage == 2,
        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(2) } },
        icon = {
            Icon(
                Icons.Default.Groups,
                contentDescription = null
            )
        },
        label = {
            Text(
                "Group",
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = GapporaCommBlue,
            selectedTextColor = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) {
                DarkBlueTitle
            } else {
                GapporaConnectivityCyan
            },
            indicatorColor = GapporaCommBlue.copy(alpha = 0.15f),
            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
    // Page 3 is the highest valid target for animateScrollToPage with a page count of 4. The icon
    // has no content description, so the label is the item's only text, and maxLines = 1 keeps a
    // long label from wrapping and making the bar taller.
    NavigationBarItem(
        selected = pagerState.currentPage == 3,
        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(3) } },
        icon = {
            Icon(
                Icons.Default.Call,
                contentDescription = null
            )
        },
        label = {
            Text(
                "Calls",
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = GapporaCommBlue,
            selectedTextColor = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) {
                // Example: with LIGHT_FOREST active and the pager on page 3, the "Calls" icon is
                // GapporaCommBlue and its text is DarkBlueTitle, while the other three items use
                // onSurfaceVariant for both icon and text.
                DarkBlueTitle
            } else {
                GapporaConnectivityCyan
            },
            indicatorColor = GapporaCommBlue.copy(alpha = 0.15f),
            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
}
