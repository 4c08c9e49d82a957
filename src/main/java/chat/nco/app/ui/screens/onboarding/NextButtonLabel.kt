/*
 * Renders the bold white label for the onboarding pager's forward button and picks its text by
 * whether the last page is showing.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import chat.nco.app.R
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.NextButtonLabel(isLastPage: Boolean) {
  // Both branches append the same arrow, so only the resource differs; true gives the get-started
  // text, false the next text.
  val text = if (isLastPage) {
    "${stringResource(R.string.carousel_get_started)} ➔"
  } else {
    "${stringResource(R.string.carousel_next)} ➔"
  }

  Text(
    text = text,
    color = Color.White,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.titleMedium,
  )
}
