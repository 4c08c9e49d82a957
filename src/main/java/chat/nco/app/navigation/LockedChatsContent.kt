package chat.nco.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.nco.app.ui.screens.chats.LockedChatsScreen

class LockedChatsContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Chat detail and settings are pushed on top, so Back from either returns to this list.
        // Leaving pops the folder alone, however many of its exits run.
        LockedChatsScreen(
            onNavigateBack = { navController.popBackStack(Screen.LockedChats.route, inclusive = true) },
            onChatClick = { chatId -> navController.navigate(Screen.ChatDetail.createRoute(chatId)) },
            onSettingsClick = { navController.navigate(Screen.LockedChatsSettings.route) }
        )
    }
}
