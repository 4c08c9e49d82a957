/*
 * Builds the app's navigation graph with Jetpack Compose Navigation and keeps it in step with the
 * repository's onboarding state. The start route is chosen once from DemoDataRepository flags.
 * Each destination reads its route arguments and wires screen callbacks to navController. A
 * LaunchedEffect watches isOnboarded, so that losing it clears the whole back stack and shows
 * onboarding. Several destinations hand their content to small callable objects that are
 * remembered per back stack entry, and call, chat and group actions pass the same navController on
 * to them.
 */
package chat.nco.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import chat.nco.app.data.net.CallManager
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.screens.chats.ChatDetailScreen
import chat.nco.app.ui.screens.devices.LinkedDevicesScreen
import chat.nco.app.ui.screens.main.MainScreen
import chat.nco.app.ui.screens.onboarding.FeatureIntroductionScreen
import chat.nco.app.ui.screens.profile.ContactProfileScreen
import chat.nco.app.ui.screens.profile.GroupInfoScreen
import chat.nco.app.ui.screens.profile.ProfileSettingsScreen
import chat.nco.app.ui.screens.security.SecurityHubScreen
import chat.nco.app.ui.screens.status.StatusViewerScreen

/**
 * The app's navigation graph, one destination per route of [Screen]. It starts on onboarding until
 * the user is onboarded, then on the feature introduction until it has been seen once, then on Main.
 */
@Composable
fun NcoNavHost(navController: NavHostController = rememberNavController()) {
    // The start destination is read once; later changes navigate instead.
    val startDestination = remember {
        // Checked in this order, so a user who is not onboarded always starts on onboarding even
        // when the introduction flag is set; only both flags true gives Main.
        when {
            !DemoDataRepository.isOnboarded.value -> Screen.OnboardingWelcome.route
            !DemoDataRepository.hasSeenFeatureIntroduction.value -> Screen.FeatureIntroduction.route
            else -> Screen.Main.route
        }
    }
    // Collected as state so the effect at the end of this function restarts whenever the flag
    // flips.
    val isOnboarded by DemoDataRepository.isOnboarded.collectAsState()

    NavHost(navController = navController, startDestination = startDestination) {
        // remember inside the destination keeps one content object per back stack entry for as
        // long as that entry stays composed.
        composable(Screen.OnboardingWelcome.route) { entry ->
            with(remember { OnboardingWelcomeContent(navController) }) { invoke(entry) }
        }
        composable(Screen.OnboardingSim.route) { entry ->
            with(remember { SimBindingContent(navController) }) { invoke(entry) }
        }
        // The flag is saved before navigating, so the next cold start picks Main in the
        // start-route check above.
        composable(Screen.FeatureIntroduction.route) {
            FeatureIntroductionScreen(
                onFinish = {
                    DemoDataRepository.markFeatureIntroductionSeen()
                    navController.navigate(Screen.Main.route) {
                        // Removing the introduction inclusively means Back from Main leaves the
                        // app instead of showing the introduction again.
                        popUpTo(Screen.FeatureIntroduction.route) { inclusive = true }
                    }
                }
            )
        }
        composable(Screen.Main.route) {
            MainScreen(navController)
        }
        // A missing chatId argument becomes an empty conversation id rather than null.
        composable(Screen.ChatDetail.route) { entry ->
            ChatDetailScreen(
                conversationId = entry.arguments?.getString("chatId") ?: "",
                onBack = { navController.popBackStack() },
                onContactProfileClick = { id ->
                    // Groups open their group info, everyone else their contact profile.
                    val isGroup = DemoDataRepository.chats.value.firstOrNull { it.id == id }?.isGroup == true
                    navController.navigate(
                        if (isGroup) Screen.GroupInfo.createRoute(id) else Screen.ContactProfile.createRoute(id)
                    )
                },
                onVoiceCallClick = StartCall(navController),
                onVideoCallClick = StartCallFlagged(navController),
                onNavigateToGroup = OpenChatDetail(navController),
                onNavigateToChannel = OpenChannelDetail(navController)
            )
        }
        composable(
            Screen.Call.route,
            arguments = listOf(navArgument("isVideo") { type = NavType.BoolType; defaultValue = false })
        ) { entry ->
            // The call itself is drawn by the LiveCallScreen overlay; this destination only places
            // it (contactName carries the chat id) and returns to where the user was.
            LaunchedEffect(entry) {
                // Route arguments fall back to an empty chat id and to false for video; a non-null
                // return is treated as error text and shown as a toast.
                val error = CallManager.startOutgoingForChat(
                    entry.arguments?.getString("contactName") ?: "",
                    entry.arguments?.getBoolean("isVideo") ?: false
                )
                if (error != null) DemoDataRepository.postToast(error)
                // Popped on success and failure alike, so the Call destination never stays on the
                // back stack.
                navController.popBackStack()
            }
        }
        composable(Screen.StatusViewer.route) { entry ->
            StatusViewerScreen(
                statusId = entry.arguments?.getString("statusId") ?: "",
                onClose = { navController.popBackStack() }
            )
        }
        composable(Screen.ChannelDetail.route) { entry ->
            with(remember { ChannelDetailContent(navController) }) { invoke(entry) }
        }
        composable(Screen.LockedChats.route) { entry ->
            with(remember { LockedChatsContent(navController) }) { invoke(entry) }
        }
        composable(Screen.LockedChatsSettings.route) { entry ->
            with(remember { LockedChatsSettingsContent(navController) }) { invoke(entry) }
        }
        // The group id is read once here because the back handler needs it after the group may
        // have been removed from chats.
        composable(Screen.GroupInfo.route) { entry ->
            val groupId = entry.arguments?.getString("groupId") ?: ""
            // Example: after leaving group g1 the chats list no longer holds g1, so Back pops
            // straight to Main, which stays on the stack because inclusive is false.
            GroupInfoScreen(
                groupId = groupId,
                onBackClick = {
                    // After leaving or deleting the group its chat is gone: return to the list.
                    if (DemoDataRepository.chats.value.any { it.id == groupId }) navController.popBackStack()
                    else navController.popBackStack(Screen.Main.route, inclusive = false)
                }
            )
        }
        composable(Screen.ContactProfile.route) { entry ->
            ContactProfileScreen(
                contactId = entry.arguments?.getString("contactId") ?: "",
                onBackClick = { navController.popBackStack() },
                onVoiceCallClick = StartCall(navController),
                onVideoCallClick = StartCallFlagged(navController)
            )
        }
        composable(Screen.Profile.route) {
            ProfileSettingsScreen(
                onBackClick = { navController.popBackStack() },
                onLinkedDevicesClick = { navController.navigate(Screen.LinkedDevices.route) },
                onSecurityHubClick = { navController.navigate(Screen.SecurityHub.route) }
            )
        }
        composable(Screen.SecurityHub.route) {
            SecurityHubScreen(
                onBackClick = { navController.popBackStack() },
                onLockedChatsSettingsClick = { navController.navigate(Screen.LockedChatsSettings.route) }
            )
        }
        composable(Screen.LinkedDevices.route) {
            LinkedDevicesScreen(onBackClick = { navController.popBackStack() })
        }
    }

    // A session the server revoked (MainActivity.handleRevokedAccess) or that expired returns the
    // app to onboarding with nothing left behind it.
    LaunchedEffect(isOnboarded) {
        // A null route means no destination is shown yet, and the check below then does nothing.
        val route = navController.currentDestination?.route
        // At a cold start without onboarding the start route is already the welcome screen, so the
        // route test stops a second navigation to it.
        if (!isOnboarded && route != null && route != Screen.OnboardingWelcome.route) {
            navController.navigate(Screen.OnboardingWelcome.route) {
                // Popping up to the graph's own id inclusively empties the back stack, so Back
                // from the welcome screen cannot reach an earlier signed-in screen.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    }
}
