/*
 * Renders a rounded card showing the current server host, plus a button that prepares and opens a
 * server-URL dialog through shared state. ServerSettingsCardItem draws nothing itself. It returns
 * a composable lambda with LazyItemScope as receiver, so the caller adds it as an item in a lazy
 * list. Background and text colours come in as parameters, while the accent colours come from the
 * theme. For display, data flows from serverBaseUrl into the host text. On click, it flows from
 * serverBaseUrl into serverUrlInput, and then showServerUrlDialog is set to true.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Both MutableState parameters are written only from the button's click handler, and serverBaseUrl
 * is only read.
 */
@Composable
internal fun ServerSettingsCardItem(
    cardBg: Color,
    secondaryTextColor: Color,
    serverBaseUrl: State<String>,
    primaryTextColor: Color,
    serverUrlInput: MutableState<String>,
    showServerUrlDialog: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit =
    {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.CloudSync,
                        contentDescription = null,
                        tint = GapporaConnectivityCyan,
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "Live Server & Cloud Sync (\u0938\u0930\u094d\u0935\u0930 \u092a\u0924\u093e)",
                        color = primaryTextColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Reading serverBaseUrl.value here, inside the returned composable, subscribes
                // this item to the state, so the host text recomposes whenever the base URL
                // changes.
                Text(
                    text = "Current Host: ${serverBaseUrl.value}",
                    color = GapporaConnectivityCyan,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "\u0932\u0948\u092a\u091f\u0949\u092a \u0915\u093e Wi-Fi IP (\u091c\u0948\u0938\u0947 http://192.168.1.15:8080) \u092f\u093e \u0932\u093e\u0907\u0935 \u0915\u094d\u0932\u093e\u0909\u0921 URL \u0921\u093e\u0932\u0947\u0902 \u0924\u093e\u0915\u093f 2 \u092e\u094b\u092c\u093e\u0907\u0932 \u0932\u093e\u0907\u0935 \u091c\u0941\u0921\u093c \u0938\u0915\u0947\u0902\u0964",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The handler is remembered with the State holder as key, not its value. Because
                // it reads serverBaseUrl.value at click time, it still copies the latest URL
                // without being rebuilt on every change.
                Button(
                    onClick = remember(serverBaseUrl) {
                        {
                            // The input is seeded with the current host before the flag flips, so
                            // anything shown once showServerUrlDialog becomes true already sees
                            // the existing URL rather than stale or empty text.
                            serverUrlInput.value = serverBaseUrl.value
                            showServerUrlDialog.value = true
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                ) {
                    // The icon is shrunk to 14dp to sit in line with the labelSmall text beside
                    // it.
                    Icon(
                        imageVector = Icons.Default.Router,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Configure Mesh Broker",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
