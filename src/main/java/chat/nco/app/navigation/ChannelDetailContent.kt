/*
 * Shows the channel detail screen for the id in the entry's arguments, and its back action pops
 * this entry off the stack.
 */
package chat.nco.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.nco.app.ui.screens.channels.ChannelDetailScreen

class ChannelDetailContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // If the arguments or the "channelId" key are missing, the id becomes empty instead of
        // failing.
        val channelId = backStackEntry.arguments?.getString("channelId") ?: ""
        ChannelDetailScreen(
            channelId = channelId,
            onBackClick = { navController.popBackStack() }
        )
    }
}
