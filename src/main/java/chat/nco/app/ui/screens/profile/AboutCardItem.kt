/*
 * Renders the about-app card as one lazy list item. It draws a full-width rounded card whose click
 * runs an action built from the shared dialog flag. Inside, a centered column stacks the logo, the
 * app name, the version, a tagline and a legal note. Background and secondary text colors come in
 * through the constructor, while the title and tagline use fixed theme colors.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.nco.app.R
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Implements a composable function type over LazyItemScope, so an instance can be handed straight
 * to a lazy list as item content. The MutableState is shared with whoever owns the dialog, so a
 * write made through it is seen there.
 */
internal class AboutCardItem(
    private val cardBg: Color,
    private val showAboutAppDialog: MutableState<Boolean>,
    private val secondaryTextColor: Color
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // remember has no keys here, so the action built on first composition is kept across
        // recompositions and holds the first state object passed in.
        val function = remember { ShowAboutAppDialogAction(showAboutAppDialog) }
        // clickable sits on the card's own modifier, so a tap anywhere inside the card, over any
        // child, runs the action.
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = function),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            // The 20dp padding applies on every side, and CenterHorizontally centers each child,
            // including the 64dp logo, within the card width.
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // size comes before clip, so the circle is cut from the full 64dp square, and the
                // painter is scaled into that box by Image's default Fit scaling.
                Image(
                    painter = painterResource(R.drawable.ic_gappora_logo),
                    contentDescription = "Gappora Logo",
                    modifier = Modifier.size(64.dp).clip(CircleShape) // Makes the logo perfectly round!
                )

                // The gap under the logo is 10dp, while the title and version below it sit
                // directly stacked with no spacer between them.
                Spacer(modifier = Modifier.height(10.dp))

                // App Name
                Text(
                    text = stringResource(R.string.app_name),
                    color = GapporaCommBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )

                // Version
                Text(
                    text = stringResource(R.string.about_version),
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.labelSmall
                )

                // A 6dp gap separates the version line from the tagline.
                Spacer(modifier = Modifier.height(6.dp))

                // Made in India
                Text(
                    text = stringResource(R.string.proudly_made_in_india),
                    color = GapporaConnectivityCyan,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )

                // An 8dp gap comes before the legal note, which is centered so it stays aligned if
                // it wraps onto several lines.
                Spacer(modifier = Modifier.height(8.dp))

                // Legal Footer
                Text(
                    text = stringResource(R.string.about_legal_note),
                    color = secondaryTextColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
