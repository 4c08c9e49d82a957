/*
 * Renders the form for composing a status as a callable composable object. A three-way selector
 * writes "text", "image" or "video" into statusMode, and the next recomposition shows the fields
 * for that mode. Every piece of state lives in MutableState holders passed in from outside, so the
 * form only writes values (mode, caption, colour, pending camera file) and launches pickers whose
 * results arrive through the callbacks they were registered with. The camera path stores its
 * target file before launching, because that launcher's result is only a Boolean and the file
 * cannot be recovered from it.
 */
package chat.nco.app.ui.screens.status

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextSecondary
import java.io.File

private class StatusScreenInnerContent(
    private val statusMode: MutableState<String>,
    private val context: android.content.Context,
    private val statusCameraPicker: ManagedActivityResultLauncher<android.net.Uri, Boolean>,
    private val pendingStatusCameraFile: MutableState<File?>,
    private val statusPhotoPicker: ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val newStatusText: MutableState<String>,
    private val statusVideoPicker: ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val colors: List<String>,
    private val selectedColor: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Status type selector
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(SlateSurfaceVariant)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Each pair maps the key stored in statusMode to its visible label; any other
                // value in statusMode, for example an empty string, highlights no tab and falls
                // through to the text form below.
                val types = listOf(
                    "text" to "✍️ Text",
                    "image" to "📸 Photo",
                    "video" to "🎥 Video"
                )
                types.forEach { (type, label) ->
                    val isSel = statusMode.value == type
                    // weight(1f) gives each of the three tabs a third of the row, and clipping
                    // before clickable keeps the ripple inside the rounded shape; the selected tab
                    // is blue with bold white text.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { statusMode.value = type },
                        shape = RoundedCornerShape(6.dp),
                        color = if (isSel) GapporaCommBlue else Color.Transparent
                    ) {
                        Text(
                            label,
                            color = if (isSel) Color.White else SlateTextSecondary,
                            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(vertical = 6.dp)
                        )
                    }
                }
            }
            
            Spacer(Modifier.height(14.dp))
            
            // Configuration fields
            if (statusMode.value == "image") {
                Text("Share Photo Status (फोटो स्टेटस):", color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = {
                            val file = java.io.File(context.cacheDir, "images/status_${System.currentTimeMillis()}.jpg")
                            file.parentFile?.mkdirs()
                            val authority = "${context.packageName}.fileprovider"
                            val uri = androidx.core.content.FileProvider.getUriForFile(context, authority, file)
                            pendingStatusCameraFile.value = file
                            statusCameraPicker.launch(uri)
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        content = { Text("📸 Take Photo\n(कॅमेरा)", textAlign = TextAlign.Center) }
                    )
                    // Passes only a MIME filter; the chosen item comes back through the launcher's
                    // nullable Uri result.
                    OutlinedButton(
                        onClick = { statusPhotoPicker.launch("image/*") },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        content = { Text("🖼️ Gallery\n(गॅलरी)", textAlign = TextAlign.Center) }
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The caption writes to the same newStatusText used by the other two modes, so
                // text typed here stays when switching to video or text.
                OutlinedTextField(
                    value = newStatusText.value,
                    onValueChange = { newStatusText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Optional Caption (प्रतिमा हटविरिक्त फोटोला नाव / मथळा)") },
                    maxLines = 2
                )
            } else if (statusMode.value == "video") {
                Text("Share Video Status (वीडियो स्टेटस):", color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { statusVideoPicker.launch("video/*") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    content = { Text("🎥 Select Video / Record\n(व्हिडिओ निवडा)", textAlign = TextAlign.Center) }
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = newStatusText.value,
                    onValueChange = { newStatusText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Optional Caption (व्हिडिओला नाव रौजनाग आधी लोक वाज पाठवा)") },
                    maxLines = 2
                )
            } else {
                // Text mode styling
                Text("What's on your mind? Status expires in 24 hours.", color = SlateTextSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                // maxLines caps the visible height at four lines rather than the text length;
                // longer input scrolls inside the field.
                OutlinedTextField(
                    value = newStatusText.value,
                    onValueChange = { newStatusText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Enter status words...") },
                    maxLines = 4
                )
                
                Spacer(Modifier.height(14.dp))
                Text("Background Theme:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each entry must be a string android.graphics.Color.parseColor accepts, such
                    // as "#RRGGBB", or composition throws IllegalArgumentException; selection
                    // compares raw strings, so a stored "#ffffff" does not highlight a "#FFFFFF"
                    // entry.
                    colors.forEach { cHex ->
                        val c = Color(android.graphics.Color.parseColor(cHex))
                        val isSel = selectedColor.value == cHex
                        // The border comes after background and clickable, so the selected swatch
                        // gets a 3 dp white ring drawn on top, while 0 dp on the others draws
                        // nothing visible.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(c)
                                .clickable { selectedColor.value = cHex }
                                .border(if (isSel) 3.dp else 0.dp, Color.White, CircleShape)
                        )
                    }
                }
            }
        }
    }
}
