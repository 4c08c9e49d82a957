/*
 * Home screen. MainScreen owns the pager state and a coroutine scope and hands both to the bottom
 * bar so the bar can move the pager. HorizontalPager draws each page through
 * MainScreenPagerContent. Every navigation callback the pages receive is built here from the
 * single NavHostController.
 */
package chat.nco.app.ui.screens.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.navigation.OpenChannelDetail
import chat.nco.app.navigation.OpenChatDetail
import chat.nco.app.navigation.OpenStatusViewer
import chat.nco.app.navigation.Screen
import chat.nco.app.navigation.StartCall
import chat.nco.app.navigation.StartCallFlagged

/**
 * The four tabs (Chats, Status, Group, Calls) in a pager, switched by swipe or by the bottom bar.
 */
@Composable
fun MainScreen(navController: NavHostController) {
    // The page count comes from MainScreenPagerPageCount, which must cover every page that
    // MainScreenPagerContent and the bar handle.
    val pagerState = rememberPagerState(pageCount = MainScreenPagerPageCount)
    // This scope is tied to the composition, so the bar can run suspending pager calls from its
    // tap handlers.
    val coroutineScope = rememberCoroutineScope()
    // The State itself is passed on rather than its value, so the theme is read inside the bar
    // content.
    val currentTheme = DemoDataRepository.appTheme.collectAsState()
    // Remembered with navController as the key, so the same callback objects are reused across
    // recompositions and rebuilt only when the controller changes.
    val onChatClick = remember(navController) { OpenChatDetail(navController) }
    val onStatusClick = remember(navController) { OpenStatusViewer(navController) }
    val onChannelClick = remember(navController) { OpenChannelDetail(navController) }
    val onVoiceCallClick = remember(navController) { StartCall(navController) }
    val onVideoCallClick = remember(navController) { StartCallFlagged(navController) }

    // The route lambdas passed to the pager are created anew on every recomposition, unlike the
    // remembered callbacks above.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // The bar receives the same pagerState the pager uses, so a tab tap and a swipe
                // move the same state.
                MainScreenNavigationBarContent(pagerState, coroutineScope, currentTheme)
            }
        }
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().padding(padding)
        ) { page ->
            MainScreenPagerContent(
                page = page,
                onChatClick = onChatClick,
                onSettingsClick = { navController.navigate(Screen.LockedChatsSettings.route) },
                onProfileClick = { navController.navigate(Screen.Profile.route) },
                onLockedChatsClick = { navController.navigate(Screen.LockedChats.route) },
                onLinkedDevicesClick = { navController.navigate(Screen.LinkedDevices.route) },
                onStatusClick = onStatusClick,
                onChannelClick = onChannelClick,
                onVoiceCallClick = onVoiceCallClick,
                onVideoCallClick = onVideoCallClick
            )
        }
    }
}
