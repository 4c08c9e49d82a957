/*
 * Shows a modal help dialog that explains app features across five tabs of fixed text, mostly in
 * Hindi. HelpAndGuideDialog keeps the selected tab index in remembered Compose state. The tab row
 * writes that index when a tab is tapped, and a when block reads it to choose which GuideCard to
 * show below the tabs. GuideCard draws the card itself: an icon badge, a bold title, then one
 * bullet row per point. The dialog never closes itself: the Close button and any outside dismissal
 * both call onDismissRequest, and the caller must then stop composing the dialog.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.Saffron
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextPrimary

/**
 * The caller controls visibility, so onDismissRequest should remove this composable from the tree.
 * Both the back gesture or outside tap and the Close button call the same callback.
 */
@Composable
fun HelpAndGuideDialog(
    onDismissRequest: () -> Unit
) {
    // The index starts at 0, the Cross-Language tab, each time the dialog enters composition. It
    // uses remember rather than rememberSaveable, so the chosen tab is lost when the dialog closes
    // or the activity is recreated.
    var selectedTab by remember { mutableStateOf(0) }
    // The position of each title must match a branch of the when block below. A sixth title would
    // add a tab whose content area stays blank, because no branch handles index 5.
    val tabTitles = listOf(
        "🌐 Cross-Language",
        "📡 Local Mesh",
        "✍️ Formatting",
        "🔍 Search",
        "🔒 Privacy"
    )

    // Only a confirmButton slot is given, so the Close button is the only action button in the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = onDismissRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = GapporaCommBlue
                )
            ) {
                // The label is bilingual, like the tab and card titles, so the Hindi part stays
                // beside the English one.
                Text("Close (बंद करें)")
            }
        },
        title = {
            Text(
                text = "Help & Guide",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
            ) {
                // Tab Row Selection
                ScrollableTabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = SlateSurfaceVariant,
                    contentColor = GapporaConnectivityCyan,
                    edgePadding = 4.dp,
                    indicator = { tabPositions ->
                        if (selectedTab < tabPositions.size) {
                            // The bounds check skips the indicator instead of throwing when
                            // selectedTab is not a valid position, for example index 5 when only
                            // five tab positions are measured. Otherwise tabIndicatorOffset moves
                            // the underline to the selected tab's measured offset and width.
                            TabRowDefaults.Indicator(
                                Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                                color = GapporaConnectivityCyan
                            )
                        }
                    }
                ) {
                    // Each tab's onClick writes its own index into selectedTab. That one state
                    // change recomposes the tab weights, the indicator and the content branch
                    // together.
                    tabTitles.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = {
                                Text(
                                    text = title,
                                    fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal,
                                    fontSize = 11.sp,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        )
                    }
                }

                // Below this gap, the content column takes the height left under the 440 dp cap
                // through weight(1f). It scrolls vertically when the card is taller than that
                // space.
                Spacer(modifier = Modifier.height(10.dp))

                // Content
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Only indices 0 to 4 have branches. Any other value renders nothing, leaving
                    // an empty scroll column under the tabs.
                    when (selectedTab) {
                        // The first tab uses the theme's cyan accent, the same colour as the tab
                        // row's selected content and indicator.
                        0 -> {
                            // TAB 1: Cross-Language Translation
                            GuideCard(
                                icon = Icons.Default.Translate,
                                title = "Cross-Language Communication (भाषा अनुवाद)",
                                accentColor = GapporaConnectivityCyan,
                                points = listOf(
                                    "🌐 दुनिया भर के यूज़र्स से अपनी भाषा में बात करें: अगर कोई विदेशी या अन्य राज्य का यूजर अंग्रेजी, स्पैनिश या अन्य भाषा में लिखता है, तो मैसेज पर सिंगल टैप करके 'Translate (भाषा अनुवाद 🌐)' चुनें।",
                                    "🇮🇳 हिंदी और अंग्रेजी का त्वरित अनुवाद: मैसेज तुरंत आपकी भाषा में बदल जाएगा।",
                                    "🔄 ओरिजिनल और अनुवादित दोनों देखें: मैसेज के नीचे 'Translated - tap for original' पर टैप करके मूल मैसेज और अनुवाद के बीच कभी भी स्विच कर सकते हैं।",
                                    "⚡ ऑटोमैटिक भाषा पहचान: Gappora दोनों भाषाओं को पहचानकर सही अनुवाद दिखाता है।"
                                )
                            )
                        }
                        // This tab and the remaining custom-coloured tabs pass a literal Color
                        // value as the accent instead of a theme constant. GuideCard uses the
                        // accent for the badge, the icon tint and the bullets.
                        1 -> {
                            // TAB 2: Local Mesh Network
                            GuideCard(
                                icon = Icons.Default.Sensors,
                                title = "Local Mesh Network (बिना इंटरनेट चैट)",
                                accentColor = Color(0xFF10B981),
                                points = listOf(
                                    "📡 बिना इंटरनेट के बात करें: जब मोबाइल डेटा या इंटरनेट बंद हो, तब भी Gappora काम करता है!",
                                    "📶 कैसे कनेक्ट करें: दोनों फोन एक ही Wi-Fi राउटर या एक फोन के Hotspot से जुड़े होने चाहिए।",
                                    "📍 Gappora Near / Radar: होम स्क्रीन पर Radar बटन या 3-डॉट मेनू से 'Gappora Near' खोलें। आसपास के सभी चालू फोन तुरंत दिख जाएंगे।",
                                    "🚀 Zero Server Relay: मैसेज सीधे आपके फोन से दूसरे फोन तक वायरलेस तरंगों (UDP Broadcast) से पहुंचता है, किसी सर्वर की जरूरत नहीं।"
                                )
                            )
                        }
                        // GuideCard shows each point as a plain Text, so the asterisks,
                        // underscores, tildes and back-ticks here appear exactly as typed. They
                        // are not turned into styling.
                        2 -> {
                            // TAB 3: Text Formatting & Tags
                            GuideCard(
                                icon = Icons.Default.Edit,
                                title = "Text Formatting & Delimiters (शॉर्टकट्स)",
                                accentColor = Saffron,
                                points = listOf(
                                    "*Bold (मोटा)*: शब्द के दोनों तरफ स्टार लगाएं -> *Gappora*",
                                    "_Italic (तिरछा)_: अंडरस्कोर लगाएं -> _Hello_",
                                    "~Strikethrough (कटा हुआ)~: टिल्ड लगाएं -> ~Cancelled~",
                                    "`Code / OTP`: बैक-टिक लगाएं -> `123456`",
                                    "#Hashtags: जरूरी मैसेज बुकमार्क करने के लिए #urgent, #bill, #todo लिखें।",
                                    "@Mentions: ग्रुप में किसी को टैग करने के लिए @नाम लिखें।"
                                )
                            )
                        }
                        // The bracketed labels in these points are part of the help text. Nothing
                        // in this dialog links them to real filter controls.
                        3 -> {
                            // TAB 4: Message Search & Nav
                            GuideCard(
                                icon = Icons.Default.Search,
                                title = "Smart In-Chat Search (पुरानी चैट खोजना)",
                                accentColor = Color(0xFF8B5CF6),
                                points = listOf(
                                    "🔍 1-टैप सर्च: चैट में ऊपर सर्च आइकन दबाएं और कोई भी शब्द लिखें।",
                                    "⬆️ ⬇️ Jump Arrows: ऊपर और नीचे के तीर पर टैप करते ही स्क्रीन सीधे पुराने मैसेज पर कूद जाएगी। कोई स्क्रोलिंग नहीं!",
                                    "📁 Media & Docs फिल्टर: सिर्फ फोटो देखने के लिए [📷 Media] और फाइलें देखने के लिए [📄 Docs] चुनें।",
                                    "⭐ Starred Messages: जरूरी मैसेज पर 1 सेकंड दबाकर Star ⭐ करें, फिर [⭐ Starred] फिल्टर से एक साथ देखें।",
                                    "📅 Timeline Scroller: चैट स्क्रोल करते समय ऊपर फ्लोटिंग तारीख/महीना दिखता है।"
                                )
                            )
                        }
                        // The points are fixed strings. Nothing here reads the user's actual
                        // privacy or lock settings.
                        4 -> {
                            // TAB 5: Security & Zero-Knowledge
                            GuideCard(
                                icon = Icons.Default.Security,
                                title = "Sovereign Privacy (संप्रभु गोपनीयता)",
                                accentColor = Color(0xFF38BDF8),
                                points = listOf(
                                    "🔒 Status Privacy: आपका स्टेटस केवल उन लोगों को दिखता है जिनका नंबर आपके फोन में सेव है।",
                                    "🛡️ Chat Lock: किसी भी संवेदनशील चैट को 3-डॉट मेनू से लॉक करें।",
                                    "📵 Zero-Knowledge Contacts: आपके फोन के संपर्क सर्वर पर कभी नहीं बेचे जाते; संपर्क मिलान केवल सुरक्षित क्रिप्टोग्राफिक हैश से होता है।",
                                    "🇮🇳 Made in India: आपका डेटा पूरी तरह संप्रभु और सुरक्षित है।"
                                )
                            )
                        }
                    }
                }
            }
        },
        containerColor = SlateSurface
    )
}

/**
 * GuideCard is private, so only the help dialog uses it. It renders a title row and then one row
 * per entry of points, in list order. An empty list leaves only the title row and the gap beneath
 * it.
 */
@Composable
private fun GuideCard(
    icon: ImageVector,
    title: String,
    accentColor: Color,
    points: List<String>
) {
    // The card background is the variant surface colour at 70% alpha, so the dialog's SlateSurface
    // colour shows through slightly.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = SlateSurfaceVariant.copy(alpha = 0.7f)
        )
    ) {
        // The 12 dp padding applies on all sides, insetting both the title row and every bullet
        // row from the card edge.
        Column(modifier = Modifier.padding(12.dp)) {
            // Title Row
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge is a 32 dp circle filled with the accent at 20% alpha. With the 18 dp
                // icon centred inside it, there is (32 - 18) / 2 = 7 dp of tinted ring on each
                // side.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription marks the icon as decorative for accessibility
                    // services. The title text next to it carries the meaning.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = accentColor
                    )
                }
                // This fixed 10 dp spacer separates the badge from the title. Long bilingual
                // titles wrap within the remaining row width.
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }

            // The 10 dp gap under the title matches the spacing the dialog uses between the tabs
            // and the content.
            Spacer(modifier = Modifier.height(10.dp))

            // Points list
            points.forEach { point ->
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The bullet uses the accent colour, so each card's bullets match its badge.
                    // Top alignment keeps the bullet level with the first line when a long point
                    // wraps onto several lines.
                    Text(
                        "•",
                        color = accentColor,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 6.dp)
                    )
                    // The explicit fontSize of 12 sp and lineHeight of 17 sp override the
                    // bodySmall style values. This keeps the spacing of wrapped Devanagari text
                    // under this file's control rather than the theme's.
                    Text(
                        text = point,
                        style = MaterialTheme.typography.bodySmall,
                        color = SlateTextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
            }
        }
    }
}
