/*
 * Shows SIM binding and, when it completes, goes to the feature introduction or straight to Main
 * depending on a shared seen flag, dropping the SIM binding entry.
 */
package chat.nco.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.screens.onboarding.SimBindingScreen

class SimBindingContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        SimBindingScreen(
            onSimBindingComplete = {
                // The feature introduction is shown once, on the way to Main.
                val next = if (DemoDataRepository.hasSeenFeatureIntroduction.value) Screen.Main else Screen.FeatureIntroduction
                navController.navigate(next.route) {
                    // Removing the SIM binding route inclusively means Back from the next screen
                    // does not reopen binding.
                    popUpTo(Screen.OnboardingSim.route) {
                        inclusive = true
                    }
                }
            }
        )
    }
}
