/*
 * Draws the profile card that serves as one lazy-list item: a header with a QR button, an avatar
 * row, and three tappable rows for name, phone and bio. The class keeps no state of its own. It
 * reads the current profile through the State parameters and acts only by writing to the
 * MutableState flags and input holders passed in. Each of the three editable rows runs the same
 * click step: it copies all three current values into the edit inputs and then raises the
 * edit-dialog flag. So the dialog opens with the full profile filled in, whichever row was tapped.
 * The card only ever sets flags to true and never clears them.
 */
package chat.nco.app.ui.screens.profile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.NcoGold

/**
 * Matches the shape of a lazy-list item body, so an instance can be passed where item content is
 * expected; the scope argument is not used by the body. The colors and avatarBitmap are fixed when
 * the instance is built, so a new avatar appears only when a new instance is composed. The State
 * holders are read inside invoke, so their changes are picked up on recomposition.
 */
internal class ProfileCardItem(
    private val cardBg: Color,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val avatarBitmap: Bitmap?,
    private val showPhotoPickerOptionsDelegate: MutableState<Boolean>,
    private val myNameDelegate: State<String>,
    private val myPhoneDelegate: State<String>,
    private val myBioDelegate: State<String>,
    private val editNameInputDelegate: MutableState<String>,
    private val editBioInputDelegate: MutableState<String>,
    private val editPhoneInputDelegate: MutableState<String>,
    private val showEditProfileDialogDelegate: MutableState<Boolean>,
    private val showQrDialogDelegate: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reading myNameDelegate, myPhoneDelegate and myBioDelegate through .value during composition
     * subscribes this item to them, so an edit to any of them redraws the card. The mutable
     * holders are written only from click handlers, never while composing.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            Column {
                // 顶部："我的资料" + 右上角 QR 按钮
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "我的资料",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = primaryTextColor,
                    )
                    // The weighted spacer takes all width left over after the title, which pushes
                    // the QR button to the right edge. Without it, the button would sit directly
                    // after the title text.
                    Spacer(Modifier.weight(1f))
                    // The button only sets the QR flag to true. Showing and dismissing the dialog
                    // belong to whoever owns showQrDialogDelegate.
                    IconButton(
                        onClick = { showQrDialogDelegate.value = true },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            Icons.Filled.QrCode,
                            contentDescription = "我的二维码",
                            tint = secondaryTextColor,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                // Each divider uses the primary text color at 10% alpha, so the lines follow
                // whatever text color is passed in. In the avatar row below, clickable comes
                // before padding, so the padded margin is part of the tappable area too.
                Divider(color = primaryTextColor.copy(alpha = 0.1f))
                // 头像行
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showPhotoPickerOptionsDelegate.value = true }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box is clipped before the background is applied, so the gold fill is a
                    // circle rather than a square. The 64dp box frames both the photo and the
                    // placeholder icon.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(NcoGold),
                        contentAlignment = Alignment.Center,
                    ) {
                        // avatarBitmap is a private val, so the null check smart-casts it. A
                        // bitmap shows as a cropped photo; null shows a white PersonAdd icon on
                        // the gold circle.
                        if (avatarBitmap != null) {
                            // Crop scales the image to fill the square and cuts off the overflow.
                            // For example, a 200x100 bitmap is scaled to 128x64 dp and trimmed to
                            // the central 64 dp width, so it is not stretched.
                            Image(
                                bitmap = avatarBitmap.asImageBitmap(),
                                contentDescription = "头像",
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // A null contentDescription marks the icon as decorative for
                            // accessibility. The tap is handled by the row, not by this icon.
                            Icon(
                                Icons.Filled.PersonAdd,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(28.dp),
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    // The weight gives the hint column all the width left after the 64dp avatar
                    // and the 12dp spacer.
                    Column(modifier = Modifier.weight(1f)) {
                        // Both hint lines are fixed text and show whether or not a photo is
                        // already set.
                        Text(
                            "点击设置头像",
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                        )
                        Text(
                            "轻触更换",
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                        )
                    }
                }
                Divider(color = primaryTextColor.copy(alpha = 0.1f))
                // 名字行
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // 进入编辑对话框前，把当前资料填入输入 state
                            editNameInputDelegate.value = myNameDelegate.value
                            // All three inputs are overwritten, not just the one for the tapped
                            // field. Any unsaved text left from an earlier dialog is therefore
                            // discarded each time the dialog opens.
                            editBioInputDelegate.value = myBioDelegate.value
                            editPhoneInputDelegate.value = myPhoneDelegate.value
                            showEditProfileDialogDelegate.value = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "NCO 名",
                            style = MaterialTheme.typography.bodyMedium,
                            color = primaryTextColor,
                        )
                        // ifBlank shows the placeholder for an empty or whitespace-only name; for
                        // example, "  " displays the placeholder. The stored name itself is not
                        // changed.
                        Text(
                            myNameDelegate.value.ifBlank { "未设置" },
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                        )
                    }
                    // The gold Edit icon is only a visual cue; the whole row receives the click.
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        tint = NcoGold,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Divider(color = primaryTextColor.copy(alpha = 0.1f))
                // 手机号行
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // This is the same prefill sequence as in the name row. The three
                            // copies must be kept in step, or the dialog would open with different
                            // inputs depending on which row was tapped.
                            editNameInputDelegate.value = myNameDelegate.value
                            editBioInputDelegate.value = myBioDelegate.value
                            editPhoneInputDelegate.value = myPhoneDelegate.value
                            showEditProfileDialogDelegate.value = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "手机号",
                            style = MaterialTheme.typography.bodyMedium,
                            color = primaryTextColor,
                        )
                        // A blank phone number falls back to the same placeholder used for name
                        // and bio.
                        Text(
                            myPhoneDelegate.value.ifBlank { "未设置" },
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                        )
                    }
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        tint = NcoGold,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Divider(color = primaryTextColor.copy(alpha = 0.1f))
                // 签名行
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // No row-specific value is written, so the edit dialog cannot tell
                            // which of the three rows opened it.
                            editNameInputDelegate.value = myNameDelegate.value
                            editBioInputDelegate.value = myBioDelegate.value
                            editPhoneInputDelegate.value = myPhoneDelegate.value
                            showEditProfileDialogDelegate.value = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "个性签名（可选）",
                            style = MaterialTheme.typography.bodyMedium,
                            color = primaryTextColor,
                        )
                        // A blank bio shows the same placeholder as the other fields. The field is
                        // allowed to stay empty without any extra handling here.
                        Text(
                            myBioDelegate.value.ifBlank { "未设置" },
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                        )
                    }
                    // This is the last editable row. No divider follows it, so the card ends at
                    // the bio row.
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        tint = NcoGold,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}
