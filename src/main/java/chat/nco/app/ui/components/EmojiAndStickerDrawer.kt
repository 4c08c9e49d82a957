/*
 * Renders a fixed-height picker with three tabs. The content switches on a remembered tab index
 * and is backed by the catalogue lists in EmojiStickerCatalog. The emoji and sticker tabs each
 * keep their own remembered category selection, which the category row changes and the grid below
 * reads, so switching tabs keeps the chip chosen on each. Emoji taps go to onEmojiSelected with
 * the emoji string, and sticker and GIF taps go to their callbacks with the catalogue item.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateSurface

/**
 * The composer's drawer: an emoji tab (emoji go into the input), a desi sticker tab and a GIF tab
 * (both send at once through the callbacks).
 */
@Composable
fun EmojiAndStickerDrawer(
    onEmojiSelected: (String) -> Unit,
    onStickerSelected: (DesiSticker) -> Unit,
    onGifSelected: (DesiGifItem) -> Unit,
) {
    // Tab index: 0 is emoji, 1 is stickers, and any other value falls to the GIF branch.
    val selectedTab = remember { mutableStateOf(0) }
    // Starts on the first emoji category, "smileys"; the list must be non-empty, since first()
    // throws on an empty list.
    val selectedGlobalCategory = remember { mutableStateOf(emojiCategories.first().id) }
    // Starts on "all", the first sticker chip, which the filter below treats as matching every
    // sticker.
    val selectedDesiCategory = remember { mutableStateOf(stickerCategories.first().id) }
    Column(modifier = Modifier.fillMaxWidth().height(300.dp).background(SlateSurface)) {
        TabRow(selectedTabIndex = selectedTab.value, containerColor = SlateSurface, contentColor = GapporaConnectivityCyan) {
            listOf("😀 Emoji", "🎴 Stickers", "🎬 GIF").forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = { selectedTab.value = index },
                    text = { Text(title, fontSize = 12.sp) }
                )
            }
        }
        when (selectedTab.value) {
            0 -> {
                LazyRow(contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(emojiCategories.size) { index ->
                        CategoryItemContent(emojiCategories, selectedGlobalCategory)(this, index)
                    }
                }
                // Eight columns: the 16 smileys fill two full rows, and the 12 gestures fill one
                // row and half of a second.
                LazyVerticalGrid(columns = GridCells.Fixed(8), modifier = Modifier.fillMaxWidth()) {
                    // orEmpty makes an id with no entry in emojisByCategory show an empty grid
                    // instead of failing.
                    items(emojisByCategory[selectedGlobalCategory.value].orEmpty()) { emoji ->
                        Box(
                            modifier = Modifier.clickable { onEmojiSelected(emoji) }.padding(6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(emoji, fontSize = 24.sp)
                        }
                    }
                }
            }
            1 -> {
                LazyRow(contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(stickerCategories.size) { index ->
                        CategoryItem(stickerCategories, selectedDesiCategory)(this, index)
                    }
                }
                // Example: "festivals" keeps the four festival stickers and "all" keeps all
                // twelve, so the three-column grid shows two or four rows.
                val stickers = desiStickers.filter { selectedDesiCategory.value == "all" || it.category == selectedDesiCategory.value }
                // Built from the same filtered list the grid below indexes, so each index the grid
                // passes points into stickers.
                val stickerItem = EmojiAndStickerDrawerStickerItem(stickers, onStickerSelected)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys are sticker ids, which must be unique in desiStickers because a lazy
                    // grid rejects duplicate keys; with keys, items keep their identity when the
                    // filter changes.
                    items(stickers.size, key = { stickers[it].id }) { index ->
                        with(stickerItem) { invoke(index) }
                    }
                }
            }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every GIF is listed with no category filter; ids serve as keys here too and
                    // must be unique.
                    items(desiGifs, key = { it.id }) { gif ->
                        val bg = try { Color(android.graphics.Color.parseColor(gif.bgHex)) } catch (e: Exception) { GapporaCommBlue }
                        // Drawn on bg, where a bgHex that android.graphics.Color.parseColor
                        // rejects becomes GapporaCommBlue instead of an exception.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(78.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(bg)
                                .clickable(onClick = EmojiAndStickerDrawerGifClick(onGifSelected, gif)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(gif.previewEmoji, fontSize = 26.sp)
                            // Kept to one line so long titles do not grow the 78dp tile.
                            Text("GIF · ${gif.title}", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
