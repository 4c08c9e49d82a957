/*
 * Shows the locked chats settings screen; its back action pops this entry, returning to the one
 * beneath, such as the locked chats list that opens it.
 */
package chat.nco.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.nco.app.ui.screens.profile.LockedChatsSettingsScreen

class LockedChatsSettingsContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        LockedChatsSettingsScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
