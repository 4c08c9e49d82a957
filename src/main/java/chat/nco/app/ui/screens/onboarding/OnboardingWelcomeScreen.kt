/*
 * Runs the onboarding sign-in on one Compose screen. The user enters a phone number, receives a
 * one-time code and enters it, then sets a name and language, and the result is stored through
 * DemoDataRepository. A single step integer picks which card is drawn and what the main button
 * does: repository callbacks move it forward, and the Change number and Back buttons move it back.
 * On first composition the screen asks for runtime permissions, and the answer triggers SIM and
 * country re-detection, which feeds the phone autofill. Dialogs for the server URL, country,
 * language, terms and privacy each open from their own boolean flag.
 */
package chat.nco.app.ui.screens.onboarding

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.CountryCatalog
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.net.MessageTranslator
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.screens.profile.PrivacyPolicyDialog
import chat.nco.app.ui.screens.profile.TermsOfServiceDialog
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Returns whatever CountryCatalog.detectDeviceCountry gives for this context. The permission
 * callback below calls it to replace the initial country guess.
 */
fun detectDeviceCountry(context: Context, countries: List<CountryPrefix> = CountryCatalog.allCountries): CountryPrefix =
    CountryCatalog.detectDeviceCountry(context)

/**
 * Onboarding welcome / login flow (step-wise).
 * Step 0 — phone number + country + ToS (requests an OTP)
 * Step 1 — 6-digit OTP entry (verifies the OTP)
 * Step 2 — full name + language selection (completes onboarding)
 */
@Composable
fun OnboardingWelcomeScreen(
    onContinue: () -> Unit
) {
    // The context is used for toasts, country detection and SIM re-detection inside the permission
    // callback.
    val context = LocalContext.current
    // These four values are collected from repository flows, so a change there recomposes the
    // screen and can restart the autofill effects keyed on them.
    val savedName by DemoDataRepository.myUserName.collectAsState()
    val savedPhone by DemoDataRepository.myPhoneNumber.collectAsState()
    val savedSims by DemoDataRepository.simSlots.collectAsState()
    val serverHost by DemoDataRepository.serverBaseUrl.collectAsState()

    // The full country list, remembered once and handed to detectDeviceCountry after permissions
    // are answered.
    val countries = remember { CountryCatalog.allCountries }
    // Only 0 and 1 are matched explicitly. Every other value falls to the else branches, which
    // draw the profile card and call finishOnboarding.
    var step by remember { mutableIntStateOf(0) }
    var userName by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    // Set only when OTP verification succeeds. It is the phone value passed to completeOnboarding,
    // so it keeps the exact string that was verified.
    var verifiedPhone by remember { mutableStateOf("") }
    // Holds the second value from the requestOtp success callback. While it is non-null, step 1
    // shows it as "Code: ...".
    var devHintCode by remember { mutableStateOf<String?>(null) }

    // This is the first guess, made before any permission is granted. The permission result
    // callback runs detection again and overwrites it.
    var selectedCountry by remember { mutableStateOf(CountryCatalog.detectDeviceCountry(context)) }
    var showCountryPicker by remember { mutableStateOf(false) }
    var countrySearchQuery by remember { mutableStateOf("") }

    // Set once the runtime permission request has been answered
    var permissionsAnswered by remember { mutableStateOf(false) }

    // State for loading and error states during verification
    var verifying by remember { mutableStateOf(false) }
    // Both send and verify reset this to null when they start and fill it with the error text on
    // failure. Steps 0 and 1 draw it under their fields.
    var verifyMessage by remember { mutableStateOf<String?>(null) }
    // Chooses the error color over the secondary color when verifyMessage is drawn.
    var verifyFailed by remember { mutableStateOf(false) }

    // Track whether phone number came from SIM auto-fill so UI can label it correctly
    var phoneFromSim by remember { mutableStateOf(false) }

    // Language dropdown and search
    var selectedLanguage by remember { mutableStateOf(LanguageCatalog.resolveDefaultLanguage()) }

    // Pre-install the translation model for the selected language in the background and show its status
    var langDownloadStatus by remember { mutableStateOf("बैकग्राउंड में भाषा पैक इंस्टॉल हो रहा है... (Installing in background)") }
    // Keyed on the language code, so choosing another language starts a new pre-install. It
    // resets the text shown on step 2, and only a status for the current language replaces it.
    LaunchedEffect(selectedLanguage.code) {
        // The code is captured before the async call so the callback can compare it with the
        // language selected when the result arrives.
        val code = selectedLanguage.code
        langDownloadStatus = "बैकग्राउंड में भाषा पैक इंस्टॉल हो रहा है... (Installing in background)"
        MessageTranslator.preinstallLanguageModel(code) { success, _ ->
            if (code == selectedLanguage.code) {
                // A false result still shows a "continues downloading" text rather than an error,
                // so the profile step never blocks on the model.
                langDownloadStatus = if (success) "ऑन-डिवाइस भाषा पैक तैयार ✓ (Installed & Ready)" else "बैकग्राउंड में डाउनलोड जारी रहेगा (Downloading in background)"
            }
        }
    }

    var showLanguagePicker by remember { mutableStateOf(false) }
    var showPrivacyPolicyDialog by remember { mutableStateOf(false) }
    var showTermsDialog by remember { mutableStateOf(false) }
    var languageSearchQuery by remember { mutableStateOf("") }
    // The value is read once from the repository rather than collected. After that only the
    // checkbox changes it, and the repository's acceptance is recorded later, in
    // sendOtpAndAdvance.
    var termsAccepted by remember { mutableStateOf(DemoDataRepository.isTermsAccepted.value) }
    var showServerDialog by remember { mutableStateOf(false) }
    // Edits in the server dialog go here first. The Change button copies the current serverHost
    // back in before opening, so a cancelled edit never carries over.
    var tempServerUrl by remember { mutableStateOf(serverHost) }

    // Prefer the number of the active SIM slot, then any SIM with a number, then the saved profile phone
    fun fillPhoneFromSims(sims: List<SimCardSlot>) {
        // activeSimSlot is compared as one more than slotIndex. With activeSimSlot 2, the SIM with
        // slotIndex 1 is chosen, if its number is not blank.
        val activeSim = sims.firstOrNull {
            it.slotIndex == DemoDataRepository.activeSimSlot.value - 1 && it.phoneNumber.isNotBlank()
        } ?: sims.firstOrNull { it.phoneNumber.isNotBlank() }
        // When no SIM in the list has a number, activeSim is null and the saved profile phone is
        // used instead. The SIM buttons rely on this: they pass one SIM at a time.
        val raw = activeSim?.phoneNumber?.ifBlank { savedPhone } ?: savedPhone
        // A blank result leaves both phoneNumber and phoneFromSim unchanged.
        if (raw.isNotBlank()) {
            // The dial code of the country selected at call time is used. Changing the country
            // later does not re-strip a number already filled in.
            val dialDigits = selectedCountry.dialCode.replace("+", "")
            var cleaned = raw.replace("+", "").replace(" ", "").trim()
            // Strip the country dial code from full international numbers
            if (cleaned.startsWith(dialDigits) && cleaned.length > 10) {
                cleaned = cleaned.substring(dialDigits.length)
            }
            // Unlike the autofill effect, this assignment does not check whether the field is
            // blank. A SIM button therefore replaces whatever the user typed.
            phoneNumber = cleaned
            // True only when a SIM supplied the number, which shows the "Auto-filled from your
            // SIM" label. A number taken from the saved profile leaves it false.
            phoneFromSim = activeSim != null && activeSim.phoneNumber.isNotBlank()
        }
    }

    // The list is built once per composition lifetime, and the launcher asks for all of these in
    // one system request.
    val permissionsToRequest = remember {
        val list = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        // Added at every API level, unlike the version-gated entries below.
        list.add(Manifest.permission.READ_PHONE_NUMBERS)
        
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS) // Post Notification Permission (API 33+)
        }
        // The three Bluetooth runtime permissions exist from API 31, so they are requested only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN)
            list.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            list.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        list.toTypedArray()
    }
    // The grant map is ignored: the same steps run whether the user allows or denies any
    // permission.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        // Re-detect SIMs after the permission request
        chat.nco.app.data.repository.DemoDataRepository.detectRealSimsAndCountry(context)
        // Also snap to real device/SIM country
        selectedCountry = detectDeviceCountry(context, countries)
        // This gates the Continue button on step 0, hides the permission explainer rows, and is
        // also a key of the autofill effect below.
        permissionsAnswered = true
    }

    // Keyed on Unit, so the permission request is launched once when the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(permissionsToRequest)
    }

    // Auto-fill phone number: real SIM first → saved profile phone → empty
    val sims = savedSims
    val phoneFromSavedSims = savedPhone
    // Restarts when the SIM list, the saved phone or permissionsAnswered changes. It only fills an
    // empty field, so a number the user typed or edited is never overwritten here.
    LaunchedEffect(sims, phoneFromSavedSims, permissionsAnswered) {
        if (phoneNumber.isBlank()) {
            fillPhoneFromSims(savedSims)
        }
    }

    // Auto-fill name from the saved profile if available
    LaunchedEffect(savedName) {
        // Copies the saved name only into an empty field, and skips a saved name equal to the
        // literal "Alex (You)".
        if (userName.isBlank() && savedName.isNotBlank() && savedName != "Alex (You)") {
            userName = savedName
        }
    }

    // Joins the dial code, one space and the digits only. "+91" with "98765 43210" gives "+91
    // 9876543210". The same format is sent to requestOtp and verifyOtp.
    fun fullPhone(): String = selectedCountry.dialCode + " " + phoneNumber.filter { it.isDigit() }

    // Callbacks from the repository may arrive off the main thread
    fun runOnUi(block: () -> Unit) {
        try {
            val looper = Looper.getMainLooper()
            if (looper != null && Looper.myLooper() != looper) {
                Handler(looper).post { block() }
                return
            }
        } catch (e: Throwable) {
        }
        block()
    }

    // Acceptance is stored in the repository before the number is checked, so a rejected number
    // still records it. The button that calls this is enabled only while the checkbox is ticked.
    fun sendOtpAndAdvance() {
        DemoDataRepository.acceptTerms()
        val digits = phoneNumber.filter { it.isDigit() }
        // Spaces do not count here, but the button's enable rule counts raw length. "123 456" (7
        // characters, 6 digits) enables Continue and is then rejected by this toast.
        if (digits.length < 7) {
            Toast.makeText(
                context,
                "कृपया सही मोबाइल नंबर दर्ज करें / Enter valid phone number",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Setting verifying disables the main button until one of the two callbacks runs, which
        // blocks repeated requests.
        verifying = true
        verifyFailed = false
        verifyMessage = null
        DemoDataRepository.requestOtp(
            fullPhone(),
            { expiresIn, devCode ->
                runOnUi {
                    verifying = false
                    devHintCode = devCode
                    otpCode = ""
                    step = 1
                    Toast.makeText(context, "OTP sent", Toast.LENGTH_SHORT).show()
                }
            },
            { err ->
                runOnUi {
                    verifying = false
                    verifyFailed = true
                    verifyMessage = err
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun verifyOtpAndAdvance() {
        // The OTP field already keeps at most six digits, so this check only rejects shorter
        // input.
        if (otpCode.trim().length != 6) {
            Toast.makeText(
                context,
                "कृपया 6 अंकों का OTP दर्ज करें / Enter 6-digit OTP",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        verifying = true
        verifyFailed = false
        verifyMessage = null
        // The phone string is captured once, so the value stored as verifiedPhone on success is
        // exactly the string that was verified.
        val phone = fullPhone()
        DemoDataRepository.verifyOtp(
            phone,
            otpCode.trim(),
            {
                runOnUi {
                    verifying = false
                    verifiedPhone = phone
                    // Reaching step 2 needs this success callback. Nothing else in the screen
                    // moves step past 1.
                    step = 2
                }
            },
            { err ->
                runOnUi {
                    verifying = false
                    verifyFailed = true
                    verifyMessage = err
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun finishOnboarding() {
        // Only a blank name is rejected. The name is trimmed before it is stored and before it
        // appears in the welcome toast.
        if (userName.isBlank()) {
            Toast.makeText(
                context,
                "कृपया अपना नाम दर्ज करें / Please enter your name",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Country and language are stored first, then onboarding is completed with the name, the
        // verified phone and the language code. onContinue is called last, after all repository
        // calls.
        DemoDataRepository.setMyCountry(selectedCountry.name)
        DemoDataRepository.setLanguage(selectedLanguage.code)
        DemoDataRepository.completeOnboarding(userName.trim(), verifiedPhone, selectedLanguage.code)
        Toast.makeText(context, "स्वागत है, " + userName.trim() + "! ✓", Toast.LENGTH_SHORT).show()
        onContinue()
    }

    // Shared by the phone, OTP, name and language-search fields. The country-search and server-URL
    // fields use default colors.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = SlateTextPrimary,
        unfocusedTextColor = SlateTextPrimary,
        focusedBorderColor = GapporaCommBlue,
        unfocusedBorderColor = SlateDivider
    )

    // The scrolling outer column holds two columns: the top one has the branding and the card for
    // the current step, and the bottom one has the terms box, the main button, navigation and
    // footer links.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(Modifier.height(20.dp))

                // The logo is clipped to a circle and then given a circular blue border of the
                // same shape.
                Image(
                    painter = painterResource(id = chat.nco.app.R.drawable.ic_gappora_logo),
                    contentDescription = "GAPPORA Logo",
                    modifier = Modifier
                        .size(88.dp)
                        .clip(CircleShape)
                        .border(
                            width = 2.dp,
                            color = GapporaCommBlue,
                            shape = CircleShape
                        )
                )
                
                Spacer(Modifier.height(6.dp))
                
                Text(
                    text = stringResource(id = chat.nco.app.R.string.proudly_made_in_india),
                    style = MaterialTheme.typography.labelSmall,
                    color = SlateTextSecondary,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.5.sp
                )

                Spacer(Modifier.height(10.dp))

                Text(
                    text = "GAPPORA",
                    style = MaterialTheme.typography.headlineLarge,
                    color = GapporaCommBlue,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.5.sp
                )
                Text(
                    text = "Global Messaging for Everyone",
                    style = MaterialTheme.typography.titleMedium,
                    color = GapporaConnectivityCyan,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(24.dp))

                // Draws one card per step. The matching action for each step is chosen again in
                // the main button's onClick below.
                when (step) {
                    0 -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = SlateSurface)
                        ) {
                            Column(modifier = Modifier.padding(20.dp)) {
                                Text(
                                    text = "Enter your phone number",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = SlateTextPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(12.dp))

                                // The explainer rows stay visible only until the permission dialog
                                // has been answered, once in either direction.
                                if (!permissionsAnswered) {
                                    PermissionExplainerRow(Icons.Default.Phone, "Phone", "Detects your SIM number and country")
                                    PermissionExplainerRow(Icons.Default.Person, "Contacts", "Finds friends already on GAPPORA")
                                    PermissionExplainerRow(Icons.Default.Notifications, "Notifications", "Alerts you about new messages")
                                    Spacer(Modifier.height(12.dp))
                                }

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // On step 0 the country button shows only the dial code.
                                    // Picking a country changes the code used by fullPhone but
                                    // does not edit the typed digits.
                                    OutlinedButton(onClick = { showCountryPicker = true }) {
                                        Text(selectedCountry.dialCode, color = SlateTextPrimary)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    // Only digits and spaces are kept, and any edit clears
                                    // phoneFromSim, so the SIM label disappears as soon as the
                                    // user types.
                                    OutlinedTextField(
                                        value = phoneNumber,
                                        onValueChange = { value ->
                                            phoneNumber = value.filter { it.isDigit() || it == ' ' }
                                            phoneFromSim = false
                                        },
                                        label = { Text("Phone number") },
                                        singleLine = true,
                                        colors = fieldColors,
                                        modifier = Modifier.weight(1f)
                                    )
                                }

                                if (phoneFromSim) {
                                    Text(
                                        text = "Auto-filled from your SIM",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = GapporaConnectivityCyan
                                    )
                                }

                                // Buttons appear only when more than one SIM is known. Each passes
                                // a one-element list, so the active-slot rule is bypassed, and a
                                // SIM with no number falls back to the saved phone.
                                if (savedSims.size > 1) {
                                    Row {
                                        savedSims.forEach { sim ->
                                            TextButton(onClick = { fillPhoneFromSims(listOf(sim)) }) {
                                                Text("SIM ${sim.slotIndex + 1}")
                                            }
                                        }
                                    }
                                }

                                verifyMessage?.let { message ->
                                    Text(
                                        text = message,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (verifyFailed) MaterialTheme.colorScheme.error else SlateTextSecondary
                                    )
                                }

                                // The host shown here updates when the dialog saves a new URL,
                                // because serverHost is collected from the repository.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "Server: $serverHost",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = SlateTextSecondary,
                                        modifier = Modifier.weight(1f)
                                    )
                                    TextButton(onClick = {
                                        tempServerUrl = serverHost
                                        showServerDialog = true
                                    }) {
                                        Text("Change")
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(18.dp))
                    }

                    1 -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = SlateSurface)
                        ) {
                            Column(modifier = Modifier.padding(20.dp)) {
                                Text(
                                    text = "Enter verification code",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = SlateTextPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(6.dp))
                                // Shows phoneNumber as typed, spaces included, not the digits-only
                                // string that fullPhone sent.
                                Text(
                                    text = "Sent to ${selectedCountry.dialCode} $phoneNumber",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = SlateTextSecondary
                                )
                                Spacer(Modifier.height(12.dp))
                                // Input is cut to digits and at most six characters, so the Verify
                                // button turns on exactly when six digits are present.
                                OutlinedTextField(
                                    value = otpCode,
                                    onValueChange = { value -> otpCode = value.filter { it.isDigit() }.take(6) },
                                    label = { Text("6-digit OTP") },
                                    singleLine = true,
                                    colors = fieldColors,
                                    modifier = Modifier.fillMaxWidth()
                                )
                                // Appears only when requestOtp's success callback supplied a
                                // non-null code.
                                devHintCode?.let { code ->
                                    Text(
                                        text = "Code: $code",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = GapporaConnectivityCyan
                                    )
                                }
                                verifyMessage?.let { message ->
                                    Text(
                                        text = message,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (verifyFailed) MaterialTheme.colorScheme.error else SlateTextSecondary
                                    )
                                }
                            }
                        }
                    }

                    else -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = SlateSurface)
                        ) {
                            Column(modifier = Modifier.padding(20.dp)) {
                                Text(
                                    text = "Your profile",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = SlateTextPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(12.dp))
                                // The name is stored untrimmed while typing. Trimming happens only
                                // in finishOnboarding.
                                OutlinedTextField(
                                    value = userName,
                                    onValueChange = { userName = it },
                                    label = { Text("Full name") },
                                    singleLine = true,
                                    colors = fieldColors,
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Spacer(Modifier.height(8.dp))
                                // Changing the country here does not change the phone passed to
                                // completeOnboarding, which keeps the dial code the OTP was
                                // checked with.
                                OutlinedButton(
                                    onClick = { showCountryPicker = true },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("${selectedCountry.name} (${selectedCountry.dialCode})", color = SlateTextPrimary)
                                }
                                // This line is rebuilt from the current country and typed number
                                // on each recomposition.
                                Text(
                                    text = "${selectedCountry.dialCode} $phoneNumber",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = SlateTextSecondary
                                )
                                Spacer(Modifier.height(8.dp))
                                // The search text is cleared each time the picker opens, so the
                                // full language list shows first.
                                OutlinedButton(
                                    onClick = {
                                        languageSearchQuery = ""
                                        showLanguagePicker = true
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // Shows the language code only, the same text used for each
                                    // row in the picker.
                                    Text("Language: ${selectedLanguage.code}", color = SlateTextPrimary)
                                }
                                // Written by the pre-install effect. It shows the newest status
                                // for the language now selected.
                                Text(
                                    text = langDownloadStatus,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = GapporaConnectivityCyan
                                )
                            }
                        }
                    }
                }
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(Modifier.height(24.dp))

                // The terms box is drawn only on step 0, the only step whose button depends on
                // termsAccepted.
                if (step == 0) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = SlateSurfaceVariant.copy(alpha = 0.7f)),
                        border = BorderStroke(1.dp, if (termsAccepted) GapporaCommBlue.copy(alpha = 0.8f) else SlateDivider)
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Ticking only changes local state. The repository records acceptance
                            // when Continue runs sendOtpAndAdvance.
                            Checkbox(
                                checked = termsAccepted,
                                onCheckedChange = { termsAccepted = it }
                            )
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(
                                    text = "I agree to the",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = SlateTextPrimary
                                )
                                Row {
                                    // Both links open the same dialogs as the footer links below,
                                    // through the shared flags.
                                    Text(
                                        text = "Terms of Service",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = GapporaConnectivityCyan,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.clickable { showTermsDialog = true }
                                    )
                                    Text(
                                        text = " & ",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = SlateTextPrimary
                                    )
                                    Text(
                                        text = "Privacy Policy",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = GapporaConnectivityCyan,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.clickable { showPrivacyPolicyDialog = true }
                                    )
                                }
                            }
                        }
                    }
                }

                // Step 0 needs answered permissions, at least 7 characters and accepted terms.
                // Step 1 needs exactly 6 digits, and step 2 a non-blank name. Every step is also
                // off while a request is in flight. For example, "98765 4" enables step 0.
                val enabled = when (step) {
                    0 -> permissionsAnswered && phoneNumber.length >= 7 && termsAccepted
                    1 -> otpCode.length == 6
                    else -> userName.isNotBlank()
                } && !verifying

                // Dispatches on the same step value that picked the card, so the button always
                // acts on the fields on screen.
                Button(
                    onClick = {
                        when (step) {
                            0 -> sendOtpAndAdvance()
                            1 -> verifyOtpAndAdvance()
                            else -> finishOnboarding()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
                ) {
                    // The label follows the same three cases, with any step other than 1 or 2
                    // reading "Continue".
                    Text(if (step == 2) "Get Started" else if (step == 1) "Verify" else "Continue")
                }

                if (step == 1) {
                    // Going back clears the typed code, and the phone field keeps its number.
                    // Continue then requests a fresh code.
                    TextButton(onClick = {
                        step = 0
                        otpCode = ""
                    }) {
                        Text("Change number")
                    }
                }

                if (step == 2) {
                    // Returns to OTP entry with otpCode still holding the verified digits, so
                    // Verify is enabled and would send them again.
                    TextButton(onClick = { step = 1 }) {
                        Text("Back")
                    }
                }

                // The footer links sit outside the step checks, so they are reachable on every
                // step.
                Spacer(Modifier.height(10.dp))

                // Footer Terms & Privacy links
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Terms of Service",
                        style = MaterialTheme.typography.labelSmall,
                        color = GapporaConnectivityCyan,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { showTermsDialog = true }
                    )
                    Text(
                        text = "  ·  ",
                        style = MaterialTheme.typography.labelSmall,
                        color = SlateTextSecondary
                    )
                    Text(
                        text = "Privacy Policy",
                        style = MaterialTheme.typography.labelSmall,
                        color = GapporaConnectivityCyan,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { showPrivacyPolicyDialog = true }
                    )
                }
            }
        }

        // ─── SERVER URL SETTINGS DIALOG ───
        if (showServerDialog) {
            // Save sends the trimmed text to the repository and closes the dialog. Cancel and
            // outside dismiss close it without writing, leaving the stored URL unchanged.
            AlertDialog(
                    onDismissRequest = { showServerDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        DemoDataRepository.setServerBaseUrl(tempServerUrl.trim())
                        Toast.makeText(context, "Server updated", Toast.LENGTH_SHORT).show()
                        showServerDialog = false
                    }) {
                        Text("Save")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showServerDialog = false }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Server URL") },
                text = {
                    OutlinedTextField(
                        value = tempServerUrl,
                        onValueChange = { tempServerUrl = it },
                        label = { Text("Server URL") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                containerColor = SlateSurface
            )
        }

        // ─── PRIVACY POLICY DIALOG ───
        if (showPrivacyPolicyDialog) {
            // The dialog closes only through its onDismiss, which clears the flag shared by the
            // terms-box and footer links.
            PrivacyPolicyDialog(onDismiss = { showPrivacyPolicyDialog = false })
        }

        // ─── TERMS OF SERVICE DIALOG ───
        if (showTermsDialog) {
            // Opened from either Terms of Service link, and closed the same way through its flag.
            TermsOfServiceDialog(onDismiss = { showTermsDialog = false })
        }

        // ─── LANGUAGE DROPDOWN & SEARCH DIALOG ───
        if (showLanguagePicker) {
            // The filter is recomputed from the query on every recomposition while the picker is
            // open, so typing narrows the list at once.
            val filtered = LanguageCatalog.filterLanguages(languageSearchQuery)

            AlertDialog(
                    onDismissRequest = { showLanguagePicker = false },
                confirmButton = {
                    TextButton(onClick = { showLanguagePicker = false }) {
                        Text("Close")
                    }
                },
                title = { Text("Select Language") },
                text = {
                    Column {
                        OutlinedTextField(
                            value = languageSearchQuery,
                            onValueChange = { languageSearchQuery = it },
                            placeholder = { Text("Search language") },
                            singleLine = true,
                            colors = fieldColors,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        // The list is capped at 360dp, so a long catalog scrolls inside the dialog
                        // below the search field.
                        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                            items(filtered) { language ->
                                Text(
                                    text = language.code,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (language.code == selectedLanguage.code) GapporaCommBlue else SlateTextPrimary,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Changing the selected language changes the code key
                                            // of the pre-install effect, which restarts it and
                                            // resets the status text.
                                            selectedLanguage = language
                                            showLanguagePicker = false
                                        }
                                        .padding(vertical = 10.dp)
                                )
                            }
                        }
                    }
                },
                containerColor = SlateSurface
            )
        }

        // ─── COUNTRY DROPDOWN & SEARCH DIALOG ───
        if (showCountryPicker) {
            // Both ways of closing clear the search query, as does choosing a country, so the
            // picker always reopens unfiltered.
            AlertDialog(
                    onDismissRequest = {
                        showCountryPicker = false
                        countrySearchQuery = ""
                    },
                confirmButton = {
                    TextButton(onClick = {
                        showCountryPicker = false
                        countrySearchQuery = ""
                    }) {
                        Text("Close")
                    }
                },
                title = { Text("Select Country") },
                text = {
                    val filteredCountries = CountryCatalog.allCountries.filter {
                        it.name.contains(countrySearchQuery, ignoreCase = true) || it.dialCode.contains(countrySearchQuery)
                    }
                    Column {
                        OutlinedTextField(
                            value = countrySearchQuery,
                            onValueChange = { countrySearchQuery = it },
                            placeholder = { Text("Search country") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                            items(filteredCountries) { country ->
                                Text(
                                    text = "${country.name} (${country.dialCode})",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (country == selectedCountry) GapporaCommBlue else SlateTextPrimary,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The typed digits are not touched. Only the dial code
                                            // shown and used by fullPhone changes.
                                            selectedCountry = country
                                            showCountryPicker = false
                                            countrySearchQuery = ""
                                        }
                                        .padding(vertical = 10.dp)
                                )
                            }
                        }
                    }
                },
                containerColor = SlateSurface
            )
        }
    }
}
/**
 * Draws one permission hint: a tinted circle holding the icon, then a bold title over a smaller
 * description. The step-0 card uses it while permissions are unanswered.
 */
@Composable
private fun PermissionExplainerRow(icon: ImageVector, title: String, desc: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 34dp circle with a translucent navy fill keeps every icon the same size whatever
        // its shape.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(GapporaPrimaryNavy.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description, so the title text beside it is what labels the
            // row.
            Icon(icon, contentDescription = null, tint = GapporaCommBlue, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = title,
                style = MaterialTheme.typography.bodySmall,
                color = SlateTextPrimary,
                fontWeight = FontWeight.Bold
            )
            // The description uses the labelSmall style with its size set to 11sp, which makes it
            // smaller than the bold title above.
            Text(
                text = desc,
                style = MaterialTheme.typography.labelSmall,
                color = SlateTextSecondary,
                fontSize = 11.sp
            )
        }
    }
}
