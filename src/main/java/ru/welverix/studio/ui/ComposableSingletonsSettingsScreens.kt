/*
 * Keeps fixed composable lambdas for settings screens as stored singletons: a back-arrow icon plus
 * Russian text labels, and sometimes an icon, for button-style RowScope content slots. Each label
 * either sets one of the studio palette colors or leaves the color unset so it inherits the
 * enclosing content color.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsSettingsScreens {
    /**
     * Only icon here with a content description, so accessibility services can announce the back
     * action.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = studioText)
    }

    /**
     * The icon's description is null because the following text already names the action; the 6 dp
     * spacer separates the 18 dp icon from the label, and both share the danger color.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null, modifier = Modifier.size(18.dp), tint = studioDanger)
        Spacer(Modifier.width(6.dp))
        Text("Выйти", color = studioDanger)
    }

    /**
     * No color is set, so the text takes whatever content color its container provides;
     * downloadLabel does the same.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val autoChoiceLabel: @Composable RowScope.() -> Unit = {
        Text("Автовыбор", color = studioText)
    }

    internal val downloadLabel: @Composable RowScope.() -> Unit = {
        Text("Скачать")
    }

    /**
     * Same text as downloadLabel but pinned to studioAccent instead of inheriting the container's
     * content color.
     */
    internal val downloadAccentLabel: @Composable RowScope.() -> Unit = {
        Text("Скачать", color = studioAccent)
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Позже", color = studioMuted)
    }

    internal val installLabel: @Composable RowScope.() -> Unit = {
        Text("Установить", color = studioAccent)
    }

    internal val openLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть ссылку", color = studioAccent)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = studioMuted)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = studioMuted)
    }
}
