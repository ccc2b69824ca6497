/*
 * Holds one reusable content slot for a Coil subcompose image, used once loading succeeds: the
 * picture is cropped to fill its bounds, then enlarged and lifted through a graphics layer.
 */
package ru.welverix.studio.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

object ComposableSingletonsNeonUi {
    // Загруженная картинка: увеличена в 1.3 раза и сдвинута вверх на 3% высоты.
    internal val zoomedFamilyIcon: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
        SubcomposeAsyncImageContent(
            modifier = Modifier.graphicsLayer {
                scaleX = 1.3f
                scaleY = 1.3f
                // The shift uses the layer's own pixel size, so a 200 px tall image moves up 6 px,
                // and the 1.3 scale is applied around the layer's default centered transform
                // origin.
                translationY = -size.height * 0.03f
            },
            contentScale = ContentScale.Crop
        )
    }
}
