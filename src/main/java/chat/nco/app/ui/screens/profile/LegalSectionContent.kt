/*
 * Builds the legal and help section of the profile screen as a padded column: an icon-and-title
 * header, a short Hindi description, then six tappable rows separated by dividers. Each row's tap
 * only sets one caller-supplied MutableState<Boolean> to true, so showing and dismissing the
 * matching dialog stay with whatever composable owns those states. The three colour parameters
 * carry the caller's text and divider colours into every row, while icon tints come from fixed
 * theme constants.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.R
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.Saffron

/**
 * Renders the "Legal & Help" hub body: a header plus nav rows for the
 * 6 legal/help dialogs (Privacy Policy, Terms & Conditions, Grievance
 * Officer, Permissions Transparency, Help & User Guide, and About).
 * All state holders are owned by the parent composable and passed in.
 */
@Composable
internal fun ColumnScope.LegalSectionContent(
    secondaryTextColor: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    showPrivacyPolicyDialog: MutableState<Boolean>,
    showTermsDialog: MutableState<Boolean>,
    showGrievanceNoticeDialog: MutableState<Boolean>,
    showPermissionsDialog: MutableState<Boolean>,
    showHelpGuideDialog: MutableState<Boolean>,
    showAboutAppDialog: MutableState<Boolean>,
) {
            // The 18.dp padding applies on all four sides, and the top/start arrangement stacks
            // the children from the top-left in call order.
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Header
                Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // contentDescription is null, so accessibility services announce only the
                    // title text beside the icon.
                    Icon(Icons.Filled.VerifiedUser, contentDescription = null, tint = GapporaConnectivityCyan)
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.legal_compliance_hub_title), color = primaryTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
                // The small 4.dp gap keeps the description close to the header, while the 14.dp
                // gap below sets the whole header apart from the first row.
                Spacer(Modifier.height(4.dp))
                // The text is a literal rather than a string resource, so it reads the same under
                // every locale.
                Text(
                    "भारतीय आईटी नियम 2021 और डिजिटल पर्सनल डेटा प्रोटेक्शन एक्ट 2023 के तहत विधिक नीतियां एवं शिकायत निवारण।",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(14.dp))

                // Nav Row 1: Privacy Policy
                val onPrivacyPolicyClick = remember { { showPrivacyPolicyDialog.value = true } }
                // The lambda from remember is created once and reused on each recomposition, and
                // it only writes true to showPrivacyPolicyDialog; nothing in this function sets it
                // back to false. Arguments are passed positionally in the same order for every
                // row: icon, title, subtitle, tint colour, the two text colours, then the click
                // lambda.
                LegalNavRow(Icons.Filled.PrivacyTip, stringResource(R.string.privacy_policy_title), stringResource(R.string.privacy_policy_subtitle), GapporaConnectivityCyan, primaryTextColor, secondaryTextColor, onPrivacyPolicyClick)
                // A divider with 4.dp vertical padding follows each row except the last, giving
                // five dividers for six rows.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp), color = dividerColor)

                // Nav Row 2: Terms & Conditions
                val onTermsClick = remember { { showTermsDialog.value = true } }
                // Uses the same remembered-lambda pattern, here setting showTermsDialog to true.
                LegalNavRow(Icons.Filled.Description, stringResource(R.string.terms_conditions_title), stringResource(R.string.terms_conditions_subtitle), GapporaCommBlue, primaryTextColor, secondaryTextColor, onTermsClick)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp), color = dividerColor)

                // Nav Row 3: Grievance Officer
                val onGrievanceClick = remember { { showGrievanceNoticeDialog.value = true } }
                // This row's tint is Saffron, while the other five rows use the cyan or blue theme
                // colours.
                LegalNavRow(Icons.Filled.Gavel, stringResource(R.string.grievance_officer_title), stringResource(R.string.grievance_officer_subtitle), Saffron, primaryTextColor, secondaryTextColor, onGrievanceClick)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp), color = dividerColor)

                // Nav Row 4: Permissions Transparency
                val onPermissionsClick = remember { { showPermissionsDialog.value = true } }
                // Tapping this row sets showPermissionsDialog to true.
                LegalNavRow(Icons.Filled.Rule, stringResource(R.string.permissions_transparency_title), stringResource(R.string.permissions_transparency_subtitle), GapporaConnectivityCyan, primaryTextColor, secondaryTextColor, onPermissionsClick)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp), color = dividerColor)

                // Nav Row 5: Help & User Guide
                val onHelpGuideClick = remember { { showHelpGuideDialog.value = true } }
                // The title and subtitle here are literals, while every other row resolves its
                // text through stringResource ids.
                LegalNavRow(Icons.Filled.HelpOutline, "Help & User Guide (सहायता व गाइड)", "Cross-language translation, mesh network, shortcuts & privacy", GapporaConnectivityCyan, primaryTextColor, secondaryTextColor, onHelpGuideClick)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp), color = dividerColor)

                // Nav Row 6: About App
                val onAboutAppClick = remember { { showAboutAppDialog.value = true } }
                // This is the last row, and no divider follows it, so the column ends directly on
                // the About row.
                LegalNavRow(Icons.Filled.Info, stringResource(R.string.about_app_detail_title), stringResource(R.string.about_app_detail_subtitle), GapporaCommBlue, primaryTextColor, secondaryTextColor, onAboutAppClick)
            }
}
