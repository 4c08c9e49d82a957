/*
 * Renders a centered profile card from state the caller owns: a circular avatar (photo or
 * two-letter text), a camera badge, the name, phone and quoted bio, then two buttons. The class
 * keeps its colors, optional bitmap and state holders from construction, and invoke draws them
 * each time it is composed. It reads name, phone and bio through their State objects, so changes
 * to those holders recompose the card. Clicks never open anything directly; they only write to the
 * MutableState flags and edit inputs passed in, so whatever observes those holders decides what
 * appears next.
 */
package chat.nco.app.ui.screens.profile

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy

import java.util.Locale

/**
 * Content of the profile card: avatar with photo picker button, name, phone, bio
 * and the edit profile / QR code buttons.
 */
internal class ProfileSettingsColumnContent(
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val avatarBitmap: Bitmap?,
    private val showPhotoPickerOptions: MutableState<Boolean>,
    private val myName: State<String>,
    private val myPhone: State<String>,
    private val myBio: State<String>,
    private val editNameInput: MutableState<String>,
    private val editBioInput: MutableState<String>,
    private val editPhoneInput: MutableState<String>,
    private val showEditProfileDialog: MutableState<Boolean>,
    private val showQrDialog: MutableState<Boolean>
) {
    /**
     * The operator modifier lets callers write content(scope); the ColumnScope argument is not
     * read, and the card lays itself out in its own inner Column.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Box stacks children in order, so the 32 dp camera badge drawn last sits over the
            // lower-right edge of the 96 dp avatar.
            Box(contentAlignment = Alignment.BottomEnd) {
                // avatarBitmap is a plain constructor value, not State, so switching between photo
                // and placeholder requires an instance built with a different bitmap.
                if (avatarBitmap != null) {
                    // remember keeps one lambda across recompositions; it sets the same flag as
                    // the camera badge, so tapping either opens the same picker options.
                    val onAvatarClick = remember { { showPhotoPickerOptions.value = true } }
                    // Crop scales the image to cover the 96 dp square before the circle clip, so a
                    // non-square photo is cropped around its center rather than letterboxed.
                    Image(
                        bitmap = avatarBitmap.asImageBitmap(),
                        contentDescription = "Profile Photo",
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .border(2.5.dp, GapporaCommBlue, CircleShape)
                            .clickable(onClick = onAvatarClick),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    val onAvatarClick = remember { { showPhotoPickerOptions.value = true } }
                    // The placeholder text is the first two characters of the name, not word
                    // initials: "jo smith" gives "JO", a one-letter name gives one letter, and an
                    // empty name leaves the circle blank. Locale.ROOT makes the uppercasing
                    // independent of the device locale.
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(GapporaPrimaryNavy.copy(alpha = 0.35f))
                            .border(2.5.dp, GapporaCommBlue, CircleShape)
                            .clickable(onClick = onAvatarClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // Initials placeholder when no photo is set
                        Text(
                            text = myName.value.take(2).uppercase(Locale.ROOT),
                            color = GapporaConnectivityCyan,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The badge overlaps the avatar and is drawn on top, so a tap inside the badge
                // reaches this handler rather than the avatar's.
                val onChangePhotoClick = remember { { showPhotoPickerOptions.value = true } }
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(GapporaCommBlue)
                        .clickable(onClick = onChangePhotoClick),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = "Change photo",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            // Reading .value here during composition subscribes the card to the name, so an update
            // recomposes it.
            Text(
                text = myName.value,
                color = primaryTextColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = myPhone.value,
                color = GapporaConnectivityCyan,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The bio is always wrapped in literal quote marks, so an empty bio renders as a bare
            // pair of quotes.
            Text(
                text = "\"" + myBio.value + "\"",
                color = secondaryTextColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Pre-fill the edit dialog with the current profile values
                val onEditProfileClick = remember(myName, myBio, myPhone) {
                    {
                        // The values are read when the button is tapped, not when the lambda is
                        // built; the remember keys are the State holders themselves, so the lambda
                        // is rebuilt only if different holders are passed in.
                        editNameInput.value = myName.value
                        editBioInput.value = myBio.value
                        editPhoneInput.value = myPhone.value
                        // Only the edit inputs and the flag are written; myName, myBio and myPhone
                        // are read-only State here, so this card never changes the stored profile
                        // itself.
                        showEditProfileDialog.value = true
                    }
                }
                OutlinedButton(
                    onClick = onEditProfileClick,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(text = "Edit Profile", color = primaryTextColor)
                }
                // The QR button carries no data of its own; it only raises showQrDialog.
                val onQrClick = remember { { showQrDialog.value = true } }
                OutlinedButton(
                    onClick = onQrClick,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(text = "QR Code", color = primaryTextColor)
                }
            }
        }
    }
}
