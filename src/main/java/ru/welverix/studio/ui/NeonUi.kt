/*
 * Shared widgets of the studio screens: the atmosphere behind every screen, the rounded panels,
 * fields, chips and buttons with their accent glow, section labels and the model family card.
 * They only draw what they are given and hand every tap back through their callbacks.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage

// The UI files name the Theme.kt colours in lower case; these are the same colours.
internal val studioBg = StudioBg
internal val studioSurface = StudioSurface
internal val studioText = StudioText
internal val studioMuted = StudioMuted
internal val studioAccent = StudioAccent
internal val studioDanger = StudioDanger
internal val studioChip = StudioChip
internal val studioCyan = StudioCyan

/** Corner shared by panels, fields and cards. */
private val NeonShape = RoundedCornerShape(18.dp)

/** Pill corner: 999dp exceeds half of any chip height. */
private val PillShape = RoundedCornerShape(999.dp)

/**
 * The background of every screen: the dark base with two soft accent glows, one from the top left
 * and one from the bottom right.
 */
@Composable
fun StudioAtmosphere(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawRect(studioBg)
        val radius = size.maxDimension * 0.6f
        drawCircle(
            Brush.radialGradient(
                listOf(studioAccent.copy(alpha = 0.14f), Color.Transparent),
                center = Offset(0f, 0f),
                radius = radius,
            ),
            radius = radius,
            center = Offset(0f, 0f),
        )
        drawCircle(
            Brush.radialGradient(
                listOf(StudioPink.copy(alpha = 0.08f), Color.Transparent),
                center = Offset(size.width, size.height),
                radius = radius,
            ),
            radius = radius,
            center = Offset(size.width, size.height),
        )
    }
}

/** A rounded surface with a thin glowing edge; the content decides its own padding. */
@Composable
fun NeonPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier
            .clip(NeonShape)
            .background(studioSurface.copy(alpha = 0.92f))
            .border(1.dp, studioAccent.copy(alpha = 0.22f), NeonShape),
    ) {
        content()
    }
}

/**
 * A text field on the panel colour. The placeholder shows while the value is empty; a single line
 * unless [singleLine] is false, when it grows from [minLines] up to [maxLines].
 */
@Composable
fun NeonTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 8,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = { Text(placeholder, color = studioMuted) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        shape = NeonShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = studioText,
            unfocusedTextColor = studioText,
            focusedContainerColor = studioBg.copy(alpha = 0.6f),
            unfocusedContainerColor = studioBg.copy(alpha = 0.6f),
            focusedBorderColor = studioAccent,
            unfocusedBorderColor = studioChip,
            cursorColor = studioAccent,
        ),
    )
}

/** A pill that is filled with the accent when [selected]; tapping it again still calls [onClick]. */
@Composable
fun NeonChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .clip(PillShape)
            .background(if (selected) studioAccent.copy(alpha = 0.2f) else studioChip)
            .border(1.dp, if (selected) studioAccent else studioChip, PillShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) studioText else studioMuted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** A square tile with an icon over a short label, for picking a kind of media. */
@Composable
fun NeonSquareButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .size(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(studioChip)
            .border(1.dp, studioAccent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label beside it names the tile, so the icon needs no description of its own.
        Icon(icon, contentDescription = null, tint = studioCyan)
        Text(label, color = studioText, fontSize = 12.sp, maxLines = 1)
    }
}

/** A round icon button with an accent halo; [contentDescription] is what screen readers say. */
@Composable
fun GlowIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(40.dp)
            .clip(PillShape)
            .background(
                Brush.radialGradient(listOf(studioAccent.copy(alpha = 0.25f), studioChip)),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = studioText)
    }
}

/** A small muted heading over a group of rows. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 8.dp, bottom = 4.dp),
        color = studioMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One model family in a strip: its icon, or the first letter of its name while there is none, over
 * the name. The selected card gets the accent edge.
 */
@Composable
fun FamilyCard(
    id: String,
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconUrl: String? = null,
) {
    Column(
        modifier
            .clip(NeonShape)
            .background(if (selected) studioAccent.copy(alpha = 0.14f) else studioSurface)
            .border(1.dp, if (selected) studioAccent else studioChip, NeonShape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(studioChip),
            contentAlignment = Alignment.Center,
        ) {
            val letter = @Composable {
                Text(name.ifBlank { id }.take(1).uppercase(), color = studioCyan, fontSize = 22.sp)
            }
            if (iconUrl == null) {
                letter()
            } else {
                // The name below the icon already labels the card.
                SubcomposeAsyncImage(
                    model = iconUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    error = { letter() },
                    success = ComposableSingletonsNeonUi.zoomedFamilyIcon,
                )
            }
        }
        Text(
            name,
            color = if (selected) studioText else studioMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
