/*
 * Builds the Compose form for a Seedance video model. The form holds start and end frame slots,
 * rows of reference images, videos and audios, a sound toggle, a search toggle and a duration
 * stepper. Every pick and every remove goes straight to a StudioViewModel callback, and everything
 * shown is read back from StudioUiState. An item whose url is still null is drawn with a spinner.
 * Caps from VideoModel limit how many items the system pickers allow in one pick.
 */
package ru.welverix.studio.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import ru.welverix.studio.data.VideoModel

/** Medias Seedance : cadres début/fin, références (images/vidéos/audios). */
@Composable
fun SeedanceMedia(state: StudioUiState, model: VideoModel, vm: StudioViewModel) {
    // True only when both frame slots are null and all three reference lists are empty. A single
    // added item of any kind makes it false and hides the search toggle below.
    val noMedia =
        state.videoFirst == null && state.videoLast == null &&
            state.videoRefImages.isEmpty() && state.videoRefVideos.isEmpty() &&
            state.videoRefAudios.isEmpty()

    // One vertical stack with 8dp gaps. Its order sets the order on screen: frames, references,
    // pick buttons, sound, then the optional search row.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cadres début (gauche) / fin (droite)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both slots take weight 1f, so they split the row width equally. Each slot is given
            // its own add and remove callbacks, so picking in one slot never touches the other.
            FrameSlot("Первый кадр", state.videoFirst, Modifier.weight(1f), vm::addSeedanceFirst, vm::removeSeedanceFirst)
            FrameSlot("Последний кадр", state.videoLast, Modifier.weight(1f), vm::addSeedanceLast, vm::removeSeedanceLast)
        }

        // Références
        Text("Референсы", color = studioMuted, fontSize = 12.sp)
        // The row is only composed when there is at least one image, so no empty scroll area
        // appears. A null url marks an image still uploading and gives it a spinner.
        if (state.videoRefImages.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (img in state.videoRefImages) Thumb(img.preview, img.url == null) { vm.removeSeedanceRefImage(img.id) }
            }
        }
        // Videos and audios share one scrolling row, videos first. Each chip shows its rounded
        // length in seconds, or the type name if that rounds to zero.
        if (state.videoRefVideos.isNotEmpty() || state.videoRefAudios.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (v in state.videoRefVideos) MediaChip(clipLabel(v, "Видео")) { vm.removeSeedanceRefVideo(v.id) }
                for (a in state.videoRefAudios) MediaChip(clipLabel(a, "Аудио")) { vm.removeSeedanceRefAudio(a.id) }
            }
        }
        // Each cap is raised to at least 1, so a model reporting 0 or a negative count still gets
        // a positive cap. RefButtons then clamps it again, so an image cap of 0 becomes 1 here and
        // 2 there.
        RefButtons(
            imageCap = model.referenceImages.coerceAtLeast(1),
            videoCap = model.referenceVideos.coerceAtLeast(1),
            audioCap = model.referenceAudios.coerceAtLeast(1),
            onImages = vm::addSeedanceRefImages,
            onVideos = vm::addSeedanceRefVideos,
            onAudios = vm::addSeedanceRefAudios,
        )

        // Son
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Звук", modifier = Modifier.weight(1f), color = studioText)
            // The switch position comes only from state.videoSound. Toggling it calls the view
            // model and does not change anything locally.
            Switch(
                checked = state.videoSound,
                onCheckedChange = vm::setVideoSound,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF35BFFF)),
            )
        }

        // Recherche — seulement sans aucun média
        if (model.webSearch && noMedia) {
            // The row appears only when the model supports web search and noMedia holds. Hiding it
            // here does not reset state.videoSearch.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Поиск", modifier = Modifier.weight(1f), color = studioText)
                Switch(
                    checked = state.videoSearch,
                    onCheckedChange = vm::setVideoSearch,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF35BFFF)),
                )
            }
        }
    }
}

/** Durée — boutons −/+ avec l'option "Auto" (-1). */
@Composable
fun DurationStepper(min: Int, max: Int, selected: String, onSelect: (String) -> Unit) {
    // Three spellings count as Auto, but this stepper itself only ever emits "-1".
    val isAuto = selected == "-1" || selected == "auto" || selected == "default"
    // Null for any non-numeric text, including "auto" and "default", which isAuto has already
    // caught.
    val cur = selected.toIntOrNull()
    Text("Длительность", color = studioMuted, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Minus leaves Auto by jumping to max, turns other unparsable text into min, and otherwise
        // steps down without going below min. With min 4 and max 12: "5" gives "4", "4" stays "4",
        // and "-1" gives "12".
        StepButton("−") {
            val next = when {
                isAuto -> max
                cur == null -> min
                else -> (cur - 1).coerceAtLeast(min)
            }
            onSelect(next.toString())
        }
        // A non-Auto value that does not parse is shown as min, which matches what either button
        // would send next.
        val label = if (isAuto) "Авто" else "${cur ?: min} с"
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = studioText,
            fontWeight = FontWeight.SemiBold,
        )
        // Plus leaves Auto by going to min and caps at max. With min 4 and max 12: "11" gives
        // "12", "12" stays "12", and "-1" gives "4".
        StepButton("+") {
            val next = when {
                isAuto -> min
                cur == null -> min
                else -> (cur + 1).coerceAtMost(max)
            }
            onSelect(next.toString())
        }
        Spacer(Modifier.width(8.dp))
        // The chip is lit while isAuto holds. Tapping it always sends "-1", even when Auto is
        // already on.
        NeonChip("Авто", isAuto, { onSelect("-1") })
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // A fixed 42dp square. The clip comes before clickable, so the press ripple keeps the rounded
    // shape.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF3D628E), RoundedCornerShape(12.dp))
            .background(Color(0xFF121A30))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color(0xFF9AD8FF), fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun FrameSlot(
    title: String,
    photo: PhotoRef?,
    modifier: Modifier,
    onAdd: (Uri) -> Unit,
    onRemove: () -> Unit,
) {
    // A cancelled pick returns null, which is dropped, so onAdd only ever gets a real Uri.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let(onAdd) }
    Column(modifier) {
        Text(title, color = studioMuted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(studioSurface)
                .border(1.dp, Color(0xFF31425F), RoundedCornerShape(12.dp))
                .clickable {
                    // Each slot takes exactly one image. Video is filtered out at the picker.
                    launcher.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // An empty slot shows a placeholder icon. A filled slot shows the cropped preview, a
            // spinner while url is null, and a close badge.
            if (photo == null) {
                Icon(Icons.Outlined.Image, title, tint = studioMuted)
            } else {
                AsyncImage(photo.preview, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                if (photo.url == null) CircularProgressIndicator(
                    Modifier.size(18.dp), color = studioAccent, strokeWidth = 2.dp,
                )
                // The badge has its own clickable, so tapping it calls onRemove instead of
                // reopening the picker from the outer box.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp).clip(CircleShape)
                        .background(Color(0xCC070A16)).clickable(onClick = onRemove),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, "Убрать", Modifier.size(12.dp), tint = studioText) }
            }
        }
    }
}

@Composable
private fun Thumb(preview: String, uploading: Boolean, onRemove: () -> Unit) {
    // A 42dp tile with the close badge in its top-end corner, drawn over the cropped preview.
    Box(Modifier.size(42.dp), contentAlignment = Alignment.TopStart) {
        AsyncImage(
            preview, null, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
        // The spinner is centred over the preview while uploading is true.
        if (uploading) CircularProgressIndicator(
            Modifier.align(Alignment.Center).size(16.dp), color = studioAccent, strokeWidth = 2.dp,
        )
        Box(
            Modifier.align(Alignment.TopEnd).size(16.dp).clip(CircleShape)
                .background(Color(0xCC070A16)).clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Close, "Убрать", Modifier.size(12.dp), tint = studioText) }
    }
}

@Composable
private fun MediaChip(label: String, onRemove: () -> Unit) {
    // The 999dp corner radius is far larger than the chip height, so the chip always draws as a
    // pill.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(studioSurface)
            .border(1.dp, Color(0xFF31425F), RoundedCornerShape(999.dp))
            .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = studioText, fontSize = 13.sp)
        Box(
            Modifier.size(22.dp).clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // The close icon sits in a 22dp box so the tap target is bigger than the 14dp icon.
            Icon(Icons.Filled.Close, "Убрать", Modifier.size(14.dp), tint = studioMuted)
        }
    }
}

/** Durée arrondie du clip en secondes, sinon le libellé par défaut. */
private fun clipLabel(clip: ClipRef, fallback: String): String {
    // Seconds are rounded to the nearest whole number. For example, 2.4 gives "2 с", while 0.4
    // rounds to 0 and returns the fallback.
    val s = clip.seconds.roundToInt()
    return if (s > 0) "$s с" else fallback
}

@Composable
private fun RefButtons(
    imageCap: Int,
    videoCap: Int,
    audioCap: Int,
    onImages: (List<Uri>) -> Unit,
    onVideos: (List<Uri>) -> Unit,
    onAudios: (List<Uri>) -> Unit,
) {
    // PickMultipleVisualMedia needs a maximum above 1, hence the lower bound of 2. For example, a
    // cap of 1 becomes 2 and a cap of 50 becomes 30. The limit applies to one pick only, not to
    // images already added.
    val imgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(imageCap.coerceIn(2, 30)),
    ) { if (it.isNotEmpty()) onImages(it) }
    // Videos use the same lower bound, with an upper bound of 10.
    val vidLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(videoCap.coerceIn(2, 10)),
    ) { if (it.isNotEmpty()) onVideos(it) }
    // This contract takes no item limit, so audioCap is not applied to audio picks.
    val audLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { if (it.isNotEmpty()) onAudios(it) }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        NeonSquareButton(Icons.Outlined.PhotoLibrary, "Фото", {
            imgLauncher.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                ),
            )
        })
        NeonSquareButton(Icons.Outlined.Videocam, "Видео", {
            vidLauncher.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.VideoOnly,
                ),
            )
        })
        // The MIME filter limits the content chooser to audio. An empty selection never reaches
        // onAudios.
        NeonSquareButton(Icons.Outlined.MusicNote, "Аудио", { audLauncher.launch("audio/*") })
    }
}
