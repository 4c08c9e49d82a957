/*
 * Shows the profile screen's legal and informational dialogs: privacy policy, terms of service,
 * grievance officer notice, permission transparency and an about page. Each public dialog is a
 * Material 3 AlertDialog that only reports user actions through its callbacks. The caller owns the
 * visibility flag and must stop composing the dialog when a callback fires. Long content is split
 * into headed sections drawn by LegalSectionItem, or into icon rows drawn by PermissionDetailRow,
 * inside a scroll container whose height is capped. Body texts come from string resources, while
 * the numbered policy and terms headings are English literals.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.R
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.Saffron
import chat.nco.app.ui.theme.SlateBackground
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Both the Accept button and a back press or outside tap call the same onDismiss. The caller
 * therefore cannot tell an acceptance from a plain dismissal, and nothing is stored by this
 * dialog.
 */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    // Only a confirmButton is supplied, so the dialog shows a single action, with the surface
    // tinted SlateSurface.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                content = {
                    Text(stringResource(R.string.accept), color = SlateBackground, fontWeight = FontWeight.Bold)
                }
            )
        },
        title = {
            Text(
                text = stringResource(R.string.dpdp_privacy_policy_title),
                fontWeight = FontWeight.Bold,
                color = SlateTextPrimary
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 450.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // These eight headings are hard-coded literals with their numbers baked in, so
                // they stay in English while the bodies follow the device locale. Inserting or
                // reordering a section means renumbering every later literal by hand. The
                // LazyColumn is capped at 450dp, so the sections scroll inside the dialog instead
                // of stretching it.
                item { LegalSectionItem("1. Data Controller & Grievance Officer", stringResource(R.string.dpdp_policy_controller)) }
                item { LegalSectionItem("2. Categories of Personal Data", stringResource(R.string.dpdp_policy_data_collected)) }
                item { LegalSectionItem("3. Zero-Knowledge & On-Device Security", stringResource(R.string.dpdp_policy_purpose)) }
                item { LegalSectionItem("4. Children, Integrity & Processor", stringResource(R.string.dpdp_policy_children_processor)) }
                item { LegalSectionItem("5. Technical Retention Schedule", stringResource(R.string.dpdp_policy_retention)) }
                item { LegalSectionItem("6. Principal Rights (Verifiable Workflow)", stringResource(R.string.dpdp_policy_rights)) }
                item { LegalSectionItem("7. Consent Withdrawal & Data Deletion", stringResource(R.string.dpdp_policy_consent_withdrawal)) }
                item { LegalSectionItem("8. Data Transfers & Localization", stringResource(R.string.dpdp_policy_transfer)) }
            }
        },
        containerColor = SlateSurface
    )
}

/**
 * Uses the same layout and single Accept action as PrivacyPolicyDialog; dismissal and acceptance
 * again both go only to onDismiss.
 */
@Composable
fun TermsOfServiceDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                content = {
                    Text(stringResource(R.string.accept), color = SlateBackground, fontWeight = FontWeight.Bold)
                }
            )
        },
        title = {
            Text(
                text = stringResource(R.string.dpdp_terms_settings_title),
                fontWeight = FontWeight.Bold,
                color = SlateTextPrimary
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 450.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Five fixed sections with literal numbered headings and localized bodies; the
                // same renumbering rule applies as in the privacy policy.
                item { LegalSectionItem("1. Local Disintermediated Status", stringResource(R.string.dpdp_terms_disintermediated)) }
                item { LegalSectionItem("2. User Age Features (13+ Advisory)", stringResource(R.string.dpdp_terms_age)) }
                item { LegalSectionItem("3. User Responsibilities", stringResource(R.string.dpdp_terms_responsibilities)) }
                item { LegalSectionItem("4. Products, Subscriptions & Funds", stringResource(R.string.dpdp_terms_products)) }
                item { LegalSectionItem("5. Account Suspension Policy", stringResource(R.string.dpdp_terms_suspension)) }
            }
        },
        containerColor = SlateSurface
    )
}

/**
 * This is the only dialog here with two separate callbacks. The Saffron confirm button calls only
 * onOpenGrievanceForm, not onDismiss, so the notice stays on screen until the caller stops
 * composing it.
 */
@Composable
fun GrievanceOfficerNoticeDialog(
    onDismiss: () -> Unit,
    onOpenGrievanceForm: () -> Unit
) {
    // The body is a single Text without a LazyColumn or scroll modifier, unlike the other dialogs.
    // At 18sp with a 26sp line height it is the largest text in this file.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onOpenGrievanceForm,
                colors = ButtonDefaults.buttonColors(containerColor = Saffron),
                content = {
                    Text(stringResource(R.string.dpdp_file_grievance_btn), color = SlateBackground, fontWeight = FontWeight.Bold)
                }
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The Close TextButton and a back press or outside tap share onDismiss, so either
                // one closes the notice without opening the form.
                Text(stringResource(R.string.close_button), color = Saffron, fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Text(
                text = stringResource(R.string.dpdp_grievance_notice_title),
                fontWeight = FontWeight.Bold,
                color = SlateTextPrimary
            )
        },
        text = {
            Text(
                text = stringResource(R.string.dpdp_grievance_notice_desc),
                color = SlateTextSecondary,
                fontSize = 18.sp,
                lineHeight = 26.sp
            )
        },
        containerColor = SlateSurface
    )
}

/**
 * The single Got it action and dismissal both go to onDismiss. The rows sit in a Column with
 * verticalScroll rather than a LazyColumn, so all five are composed at once and there is no
 * explicit height cap.
 */
@Composable
fun PermissionsTransparencyDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                content = {
                    Text(stringResource(R.string.got_it), color = SlateBackground, fontWeight = FontWeight.Bold)
                }
            )
        },
        title = {
            Text(
                text = stringResource(R.string.dpdp_permissions_transparency),
                fontWeight = FontWeight.Bold,
                color = SlateTextPrimary
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The rows run in this fixed order: Bluetooth, location, notification, microphone,
                // biometric. Each pairs a Material icon with a title resource and a description
                // resource. To add a permission, add another PermissionDetailRow call here.
                PermissionDetailRow(
                    icon = Icons.Default.BluetoothSearching,
                    title = stringResource(R.string.permission_bluetooth_title),
                    desc = stringResource(R.string.dpdp_permission_bluetooth_desc)
                )
                PermissionDetailRow(
                    icon = Icons.Default.LocationOn,
                    title = stringResource(R.string.permission_location_title),
                    desc = stringResource(R.string.dpdp_permission_location_desc)
                )
                PermissionDetailRow(
                    icon = Icons.Default.Campaign,
                    title = stringResource(R.string.permission_notification_title),
                    desc = stringResource(R.string.dpdp_permission_notification_desc)
                )
                PermissionDetailRow(
                    icon = Icons.Default.Mic,
                    title = stringResource(R.string.permission_microphone_title),
                    desc = stringResource(R.string.dpdp_permission_microphone_desc)
                )
                PermissionDetailRow(
                    icon = Icons.Default.Fingerprint,
                    title = stringResource(R.string.permission_biometric_title),
                    desc = stringResource(R.string.dpdp_permission_biometric_desc)
                )
            }
        },
        containerColor = SlateSurface
    )
}

/**
 * The Close action and dismissal both call onDismiss. The list is capped at 400dp, which is 50dp
 * lower than the policy and terms dialogs.
 */
@Composable
fun AboutAppDetailDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                content = {
                    Text(stringResource(R.string.close_button), color = SlateBackground, fontWeight = FontWeight.Bold)
                }
            )
        },
        title = {
            Text(
                text = stringResource(R.string.about_app_title),
                fontWeight = FontWeight.Bold,
                color = SlateTextPrimary
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Unlike the policy and terms sections, these three headings come from string
                // resources as well, so both heading and body are localized.
                item { LegalSectionItem(stringResource(R.string.about_whatsapp_disco_title), stringResource(R.string.about_whatsapp_disco_desc)) }
                item { LegalSectionItem(stringResource(R.string.about_under_hood_title), stringResource(R.string.about_under_hood_desc)) }
                item { LegalSectionItem(stringResource(R.string.about_credits_title), stringResource(R.string.about_credits_desc)) }
            }
        },
        containerColor = SlateSurface
    )
}

/**
 * Private helper used by the three list dialogs. It draws a bold cyan heading, then a 3dp gap,
 * then the body in primary colour, both in bodySmall. The body's 18sp line height keeps long
 * paragraphs evenly spaced.
 */
@Composable
private fun LegalSectionItem(title: String, body: String) {
    // Top arrangement and Start alignment keep the heading and body flush left, one above the
    // other.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            color = GapporaConnectivityCyan
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = body,
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 18.sp,
            color = SlateTextPrimary
        )
    }
}

/**
 * Internal, so other files in this module can reuse it. The icon has a null contentDescription, so
 * screen readers skip it and the title Text must carry the meaning.
 */
@Composable
internal fun PermissionDetailRow(icon: ImageVector, title: String, desc: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The size is applied before the padding, so the 2dp top padding is taken from inside the
        // 20dp box. That leaves 20 − 2 = 18dp of height for the glyph and lowers it toward the
        // title's first line.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = GapporaConnectivityCyan,
            modifier = Modifier.size(20.dp).padding(top = 2.dp)
        )
        // A fixed 10dp gap separates the icon column from the text column.
        Spacer(modifier = Modifier.width(10.dp))
        // The text column is top-aligned with the icon, so a multi-line description grows downward
        // without shifting the icon.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                color = SlateTextPrimary
            )
            // The 2dp gap is smaller than the 3dp gap in LegalSectionItem, grouping the title and
            // description tightly.
            Spacer(modifier = Modifier.height(2.dp))
            // labelSmall with a 16sp line height sets the description one step smaller than the
            // bodySmall title, in the secondary colour.
            Text(
                text = desc,
                style = MaterialTheme.typography.labelSmall,
                lineHeight = 16.sp,
                color = SlateTextSecondary
            )
        }
    }
}
