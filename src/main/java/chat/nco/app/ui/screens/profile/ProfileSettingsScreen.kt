/*
 * Builds the profile and settings screen. It collects the profile and settings values from
 * DemoDataRepository as Compose state and picks one color set from the theme. It then lays out the
 * cards in a LazyColumn, handing each card the states and dialog flags it reads or flips. Dialogs
 * are drawn after the Scaffold, each when its remembered flag is true, and closing one sets its
 * flag back to false. Edits are written through DemoDataRepository calls, and the collected states
 * then recompose the screen. Activity-result launchers handle avatar and wallpaper picking, and a
 * LaunchedEffect turns sync messages into toasts.
 */
package chat.nco.app.ui.screens.profile

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.repository.MediaHelper
import chat.nco.app.ui.components.HelpAndGuideDialog
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaLightBackground
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.GapporaLightSurfaceVariant
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import java.io.File

/**
 * The profile & settings screen (route "profile"): the profile cards and every settings card of
 * this package, with the dialogs their flags open. All settings go through DemoDataRepository.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSettingsScreen(
    onBackClick: () -> Unit,
    onLinkedDevicesClick: () -> Unit,
    onSecurityHubClick: () -> Unit
) {
    val context = LocalContext.current
    // Every color below is derived from this one state, so a theme change recomposes the whole
    // screen with the new palette.
    val currentTheme = DemoDataRepository.appTheme.collectAsState()
    // Only LIGHT_FOREST is light, as in LockedChatsSettingsScreen.
    val isLight = currentTheme.value == AppThemeMode.LIGHT_FOREST
    val bgColor = if (isLight) GapporaLightBackground else MaterialTheme.colorScheme.background
    val cardBg = if (isLight) GapporaLightSurface else SlateSurface
    val cardVariantBg = if (isLight) GapporaLightSurfaceVariant else SlateSurfaceVariant
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    // In light mode the secondary text gets a fixed color. The divider reuses it at 20% alpha, so
    // changing this color also changes the divider.
    val secondaryTextColor = if (isLight) Color(0xFF4A5568) else SlateTextSecondary
    val dividerColor = if (isLight) secondaryTextColor.copy(alpha = 0.2f) else SlateDivider

    // These are kept as State objects rather than delegated values, so the cards that receive them
    // can read .value themselves and recompose on their own.
    val myName = DemoDataRepository.myUserName.collectAsState()
    val myPhone = DemoDataRepository.myPhoneNumber.collectAsState()
    val myBio = DemoDataRepository.myBio.collectAsState()
    val myAvatarUri = DemoDataRepository.myAvatarUri.collectAsState()
    val myLanguage = DemoDataRepository.myLanguage.collectAsState()
    val autoTranslate = DemoDataRepository.autoTranslate.collectAsState()
    val currentWallpaper = DemoDataRepository.chatWallpaper.collectAsState()
    val privacyPresence = DemoDataRepository.privacyPresence.collectAsState()
    val privacyMeshRelay = DemoDataRepository.privacyMeshRelay.collectAsState()
    val privacyNearbyDiscovery = DemoDataRepository.privacyNearbyDiscovery.collectAsState()
    val privacyGroupInvites = DemoDataRepository.privacyGroupInvites.collectAsState()
    val privacyReadReceipts = DemoDataRepository.privacyReadReceipts.collectAsState()
    val simSlots = DemoDataRepository.simSlots.collectAsState()
    val activeSimSlot = DemoDataRepository.activeSimSlot.collectAsState()
    val serverBaseUrl = DemoDataRepository.serverBaseUrl.collectAsState()
    // This one is delegated with by, because only this function reads it. It is nullable, and null
    // means there is no message to show.
    val profileSyncMessage by DemoDataRepository.profileSyncMessage.collectAsState()

    // remember keeps these flags and inputs across recompositions but not across activity
    // recreation. An open dialog or half-typed input is lost on, for example, rotation.
    val showPhotoPickerOptions = remember { mutableStateOf(false) }
    val showEditProfileDialog = remember { mutableStateOf(false) }
    val showQrDialog = remember { mutableStateOf(false) }
    // The three edit inputs go to the profile card together with showEditProfileDialog. The Save
    // button further down reads them trimmed.
    val editNameInput = remember { mutableStateOf("") }
    val editBioInput = remember { mutableStateOf("") }
    val editPhoneInput = remember { mutableStateOf("") }
    val showLanguageDialog = remember { mutableStateOf(false) }
    val showThemeDialog = remember { mutableStateOf(false) }
    val showWallpaperDialog = remember { mutableStateOf(false) }
    val showSimDialog = remember { mutableStateOf(false) }
    val showEditActualSimDialog = remember { mutableStateOf(false) }
    val actualSimNumberInput = remember { mutableStateOf("") }
    val actualSimCarrierInput = remember { mutableStateOf("") }
    val serverUrlInput = remember { mutableStateOf("") }
    val showServerUrlDialog = remember { mutableStateOf(false) }
    val showPrivacyPolicyDialog = remember { mutableStateOf(false) }
    val showTermsDialog = remember { mutableStateOf(false) }
    val showGrievanceNoticeDialog = remember { mutableStateOf(false) }
    val showPermissionsDialog = remember { mutableStateOf(false) }
    val showHelpGuideDialog = remember { mutableStateOf(false) }
    val showAboutAppDialog = remember { mutableStateOf(false) }

    // The avatar is stored as a path (or content uri) in myAvatarUri and decoded when it changes.
    val avatarBitmap: Bitmap? = remember(myAvatarUri.value) { MediaHelper.loadThumbnail(context, myAvatarUri.value, 256, 256) }
    // TakePicturePreview returns a small bitmap, or null when the user cancels, in which case
    // nothing is saved. Name and bio are re-sent unchanged, so only the avatar path changes.
    val cameraAvatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // The timestamp makes each capture a new file name within mediaDir, so an earlier
            // avatar file is not written over.
            val file = File(MediaHelper.mediaDir(context), "avatar_${System.currentTimeMillis()}.jpg")
            // use closes the stream even if compress throws. Quality 90 is passed for the JPEG
            // encoding.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            DemoDataRepository.updateProfile(myName.value, myBio.value, file.absolutePath)
        }
    }
    // GetContent yields null on cancel. copyUriToMedia is then skipped and picked stays null, so
    // the profile is not touched. Unlike the camera path, a fixed file name is passed.
    val galleryAvatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val picked = uri?.let { MediaHelper.copyUriToMedia(context, it, "avatar.jpg") }
        if (picked != null) DemoDataRepository.updateProfile(myName.value, myBio.value, picked.path)
    }
    // The picked uri is stored as a string, not copied into app storage. The wallpaper dialog
    // closes only after a pick, so cancelling the picker leaves the dialog open.
    val wallpaperPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            DemoDataRepository.setChatWallpaper(ChatWallpaperType.CUSTOM_GALLERY, uri.toString())
            showWallpaperDialog.value = false
        }
    }

    // The server's answer to a profile push (name / phone) arrives as a one-shot message.
    LaunchedEffect(profileSyncMessage) {
        // The effect restarts only when profileSyncMessage changes. A message equal to the current
        // key would therefore not show a second toast unless the value changes in between.
        profileSyncMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            DemoDataRepository.consumeProfileSyncMessage()
        }
    }

    // Slots are found by slotIndex, not by list position. If the list holds only a slot with index
    // 1, sim1 becomes the blank SimCardSlot(0, "", "", "") and sim2 is the real slot.
    val sim1 = simSlots.value.firstOrNull { it.slotIndex == 0 } ?: SimCardSlot(0, "", "", "")
    val sim2 = simSlots.value.firstOrNull { it.slotIndex == 1 } ?: SimCardSlot(1, "", "", "")
    val cardShape = RoundedCornerShape(16.dp)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile & Settings (प्रोफ़ाइल व सेटिंग्स)", fontWeight = FontWeight.Bold, color = primaryTextColor) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = primaryTextColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = bgColor
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The list items have no keys, so Compose identifies them by position. Reordering them
            // changes which remembered item state goes with which card.
            item {
                Card(shape = cardShape, colors = CardDefaults.cardColors(containerColor = cardBg)) {
                    // ProfileSettingsColumnContent returns a value that is invoked with the Card's
                    // ColumnScope as this. The same build-then-invoke pattern is used by the cards
                    // below.
                    ProfileSettingsColumnContent(
                        primaryTextColor, secondaryTextColor, avatarBitmap, showPhotoPickerOptions, myName, myPhone, myBio,
                        editNameInput, editBioInput, editPhoneInput, showEditProfileDialog, showQrDialog
                    )(this)
                }
            }
            item { ProfileSettingsLanguageCard(cardBg, cardVariantBg, primaryTextColor, showLanguageDialog, secondaryTextColor, myLanguage, autoTranslate)(this) }
            item { ThemeWallpaperCard(cardBg, cardVariantBg, primaryTextColor, showThemeDialog, secondaryTextColor, currentTheme, showWallpaperDialog, currentWallpaper)(this) }
            item {
                // The card item is invoked with .invoke(this), the spelled-out form of the (this)
                // calls beside it.
                PrivacySettingsCardItem(
                    cardBg, secondaryTextColor, primaryTextColor, privacyMeshRelay, privacyNearbyDiscovery, privacyGroupInvites,
                    privacyReadReceipts, dividerColor, privacyPresence, context
                ).invoke(this)
            }
            item { NearbyDiscoveryCard(cardBg, privacyNearbyDiscovery, secondaryTextColor, primaryTextColor)(this) }
            item {
                Card(shape = cardShape, colors = CardDefaults.cardColors(containerColor = cardBg)) {
                    ProfileSettingsSimCardContent(
                        secondaryTextColor, primaryTextColor, simSlots, cardVariantBg, activeSimSlot, sim1, myPhone, sim2,
                        showSimDialog, actualSimNumberInput, actualSimCarrierInput, showEditActualSimDialog
                    )
                }
            }
            item { ServerSettingsCardItem(cardBg, secondaryTextColor, serverBaseUrl, primaryTextColor, serverUrlInput, showServerUrlDialog)(this) }
            // The whole card is clickable, and LinkedDevicesClickLambda wraps the navigation
            // callback passed into this screen.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = LinkedDevicesClickLambda(onLinkedDevicesClick)),
                    shape = cardShape,
                    colors = CardDefaults.cardColors(containerColor = cardBg)
                ) {
                    // with brings LinkedDevicesContent in as receiver, so its Content can be
                    // called inside the Card's column.
                    with(LinkedDevicesContent(secondaryTextColor, primaryTextColor)) { Content() }
                }
            }
            item { SecurityHubItem(onSecurityHubClick, cardBg, secondaryTextColor, primaryTextColor)(this) }
            item {
                Card(shape = cardShape, colors = CardDefaults.cardColors(containerColor = cardBg)) {
                    LegalSectionContent(
                        secondaryTextColor, primaryTextColor, dividerColor, showPrivacyPolicyDialog, showTermsDialog,
                        showGrievanceNoticeDialog, showPermissionsDialog, showHelpGuideDialog, showAboutAppDialog
                    )
                }
            }
            item { AboutCardItem(cardBg, showAboutAppDialog, secondaryTextColor)(this) }
        }
    }

    if (showPhotoPickerOptions.value) {
        // confirmButton is empty; the choices live in the text content and close the dialog
        // themselves through showPhotoPickerOptions.
        AlertDialog(
            onDismissRequest = { showPhotoPickerOptions.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showPhotoPickerOptions.value = false }) { Text("Cancel") } },
            title = { Text("Profile Photo (प्रोफ़ाइल फ़ोटो)", fontWeight = FontWeight.Bold) },
            text = {
                ProfileSettingsContent(
                    cameraAvatarLauncher, galleryAvatarLauncher, context, showPhotoPickerOptions, myAvatarUri, dividerColor, primaryTextColor
                )()
            }
        )
    }

    if (showEditProfileDialog.value) {
        // Save trims all three inputs and passes null as the avatar argument, unlike the
        // launchers, which pass a path. It then closes the dialog.
        AlertDialog(
            onDismissRequest = { showEditProfileDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    DemoDataRepository.updateProfile(editNameInput.value.trim(), editBioInput.value.trim(), null, editPhoneInput.value.trim())
                    showEditProfileDialog.value = false
                }) { Text("Save") }
            },
            dismissButton = { EditProfileButton(showEditProfileDialog) },
            title = { Text("Edit Profile", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Name and phone are single-line fields, while bio is left multi-line.
                    OutlinedTextField(value = editNameInput.value, onValueChange = { editNameInput.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = editBioInput.value, onValueChange = { editBioInput.value = it }, label = { Text("Bio") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = editPhoneInput.value, onValueChange = { editPhoneInput.value = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }

    if (showLanguageDialog.value) {
        // One dismiss action serves both an outside tap and Cancel. Picking a language saves and
        // closes in one step, so no confirm button is needed.
        AlertDialog(
            onDismissRequest = LanguageDialogDismissAction(showLanguageDialog),
            confirmButton = {},
            dismissButton = { TextButton(onClick = LanguageDialogDismissAction(showLanguageDialog)) { Text("Cancel") } },
            title = { Text("Default Language (प्राथमिक भाषा)", fontWeight = FontWeight.Bold) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Items are keyed by code, and LazyColumn needs keys to be unique, so the
                    // catalog must not repeat a code. The bold check compares combinedLabel with
                    // myLanguage.value, while setLanguage below takes the code.
                    items(LanguageCatalog.getSupportedLanguages(), key = { it.code }) { lang ->
                        Text(
                            "${lang.flag} ${lang.combinedLabel}",
                            modifier = Modifier.fillMaxWidth().clickable {
                                DemoDataRepository.setLanguage(lang.code)
                                showLanguageDialog.value = false
                            }.padding(vertical = 10.dp),
                            fontWeight = if (lang.combinedLabel == myLanguage.value) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        )
    }

    if (showThemeDialog.value) {
        AlertDialog(
            onDismissRequest = { showThemeDialog.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showThemeDialog.value = false }) { Text("Cancel") } },
            title = { Text("App Theme (ऐप थीम)", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Rows follow the declaration order of AppThemeMode. The radio button has
                    // onClick = null, so the whole row handles the click and the radio only shows
                    // whether the mode equals currentTheme.
                    AppThemeMode.values().forEach { mode ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                DemoDataRepository.setAppTheme(mode)
                                showThemeDialog.value = false
                            }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = mode == currentTheme.value, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(mode.displayName, fontWeight = FontWeight.SemiBold)
                                Text(mode.description, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        )
    }

    // The list gets the picker launcher and the dialog flag, so a gallery pick both saves the
    // wallpaper and closes this dialog through the launcher callback above.
    if (showWallpaperDialog.value) {
        AlertDialog(
            onDismissRequest = { showWallpaperDialog.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showWallpaperDialog.value = false }) { Text("Cancel") } },
            title = { Text("Chat Wallpaper (चैट वॉलपेपर)", fontWeight = FontWeight.Bold) },
            text = {
                ProfileSettingsWallpaperList(cardVariantBg, dividerColor, currentWallpaper, wallpaperPickerLauncher, context, showWallpaperDialog, primaryTextColor)
            }
        )
    }

    if (showSimDialog.value) {
        AlertDialog(
            onDismissRequest = { showSimDialog.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showSimDialog.value = false }) { Text("Cancel") } },
            title = { Text("Switch SIM", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // This loop goes over simSlots.value, not sim1/sim2, so only slots present in
                    // the list appear and no blank placeholders are shown.
                    simSlots.value.forEach { slot ->
                        Column(modifier = Modifier.fillMaxWidth().clickable {
                            // activeSimSlot is 1-based, slotIndex 0-based.
                            DemoDataRepository.setActiveSimSlot(slot.slotIndex + 1)
                            showSimDialog.value = false
                        }) {
                            // A row is marked active when activeSimSlot equals slotIndex + 1. For
                            // slotIndex 1, that means activeSimSlot 2.
                            SimSlotRow(activeSimSlot.value == slot.slotIndex + 1, slot, MaterialTheme.colorScheme.onSurface, MaterialTheme.colorScheme.onSurfaceVariant).invoke()
                        }
                    }
                }
            }
        )
    }

    // BindSimButton also receives name, bio and avatar along with the typed number and carrier, so
    // binding can send the profile together with the SIM data.
    if (showEditActualSimDialog.value) {
        AlertDialog(
            onDismissRequest = HideSimDialogAction(showEditActualSimDialog),
            confirmButton = {
                BindSimButton(context, activeSimSlot, actualSimNumberInput, actualSimCarrierInput, myName, myBio, myAvatarUri, showEditActualSimDialog)
            },
            dismissButton = { ActualSimDismissButton(showEditActualSimDialog) },
            title = { Text("Edit SIM Info", fontWeight = FontWeight.Bold) },
            text = { ActualSimFields(actualSimNumberInput, actualSimCarrierInput) }
        )
    }

    // Saved through setServerBaseUrl as onboarding's server dialog does.
    if (showServerUrlDialog.value) {
        // The URL is saved trimmed with no check here. The "Server updated" toast is shown for any
        // input, including an empty one.
        AlertDialog(
            onDismissRequest = { showServerUrlDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    DemoDataRepository.setServerBaseUrl(serverUrlInput.value.trim())
                    Toast.makeText(context, "Server updated", Toast.LENGTH_SHORT).show()
                    showServerUrlDialog.value = false
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showServerUrlDialog.value = false }) { Text("Cancel") } },
            title = { Text("Server URL") },
            text = {
                OutlinedTextField(
                    value = serverUrlInput.value,
                    onValueChange = { serverUrlInput.value = it },
                    label = { Text("Server URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }

    // These dialogs take only a dismiss callback that clears their own flag, so each can be
    // reopened by setting its flag again.
    if (showPrivacyPolicyDialog.value) PrivacyPolicyDialog(onDismiss = { showPrivacyPolicyDialog.value = false })
    if (showTermsDialog.value) TermsOfServiceDialog(onDismiss = { showTermsDialog.value = false })
    if (showGrievanceNoticeDialog.value) {
        // The notice is closed before the mail app opens. The mailto: uri carries no address, so
        // only the subject is filled in, and the chooser lets the user pick the app.
        GrievanceOfficerNoticeDialog(
            onDismiss = { showGrievanceNoticeDialog.value = false },
            onOpenGrievanceForm = {
                showGrievanceNoticeDialog.value = false
                // The grievance is written as an e-mail in the user's mail app.
                val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_SUBJECT, "Grievance (IT Rules 2021 / DPDP Act 2023)")
                context.startActivity(Intent.createChooser(mail, "File a Grievance"))
            }
        )
    }
    if (showPermissionsDialog.value) PermissionsTransparencyDialog(onDismiss = { showPermissionsDialog.value = false })
    // HelpAndGuideDialog names its callback onDismissRequest rather than onDismiss, but it clears
    // its flag the same way.
    if (showHelpGuideDialog.value) HelpAndGuideDialog(onDismissRequest = { showHelpGuideDialog.value = false })
    if (showAboutAppDialog.value) AboutAppDetailDialog(onDismiss = { showAboutAppDialog.value = false })
}
