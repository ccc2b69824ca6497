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
     * The description is needed because this icon appears with no text, and screen readers
     * announce it.
     */
    internal val lambda350870854: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = studioText)
    }

    /**
     * The icon has no description because the "Выйти" text beside it already gives the label to
     * accessibility services.
     */
    internal val lambda176321089: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null, modifier = Modifier.size(18.dp), tint = studioDanger)
        Spacer(Modifier.width(6.dp))
        Text("Выйти", color = studioDanger)
    }

    /**
     * No colour is set, so the text takes the content colour of the enclosing container.
     */
    internal val lambda1235313585: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val lambda626715439: @Composable RowScope.() -> Unit = {
        Text("Автовыбор", color = studioText)
    }

    internal val lambda1301551418: @Composable RowScope.() -> Unit = {
        Text("Скачать")
    }

    /**
     * Same label as the lambda above, but in the accent colour.
     */
    internal val lambda227655041: @Composable RowScope.() -> Unit = {
        Text("Скачать", color = studioAccent)
    }

    internal val lambda1387959556: @Composable RowScope.() -> Unit = {
        Text("Позже", color = studioMuted)
    }

    internal val lambda804052896: @Composable RowScope.() -> Unit = {
        Text("Установить", color = studioAccent)
    }

    internal val lambda820720535: @Composable RowScope.() -> Unit = {
        Text("Открыть ссылку", color = studioAccent)
    }

    internal val lambda1842054647: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = studioMuted)
    }

    internal val lambda1143008795: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = studioMuted)
    }
}
