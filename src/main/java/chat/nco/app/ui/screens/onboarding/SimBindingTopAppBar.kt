/*
 * Shows a top app bar that places SimBindingTitle in its title slot, taking its colours from the
 * current Material colour scheme.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * The opt-in lets this function call the Material 3 top app bar APIs that carry the experimental
 * marker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SimBindingTopAppBar() {
    TopAppBar(
        title = { SimBindingTitle() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}
