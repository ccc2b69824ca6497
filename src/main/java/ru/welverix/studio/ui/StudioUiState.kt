package ru.welverix.studio.ui

import ru.welverix.studio.data.AppUpdateInfo
import ru.welverix.studio.data.CatalogResponse
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.data.WalletTransaction

/**
 * Single immutable snapshot of the studio screen; every field is a val, so a change means building
 * a new instance with copy(), and data-class equality lets an unchanged copy compare equal. The
 * defaults describe the state before startup finishes: booting is true, loggedIn is false, and the
 * image tool is the active tab with a 1:1 aspect and one image. Nullable message fields stay null
 * while there is nothing to show. Because the viewer pager only scrolls when viewerToken is
 * bumped, setting viewerImageIndex to the value it already holds needs a new token to take effect.
 */
data class StudioUiState(
    val booting: Boolean = true,
    val loggedIn: Boolean = false,
    val authError: String? = null,
    val authBusy: Boolean = false,
    val hostField: String = "",

    val balance: Double? = null,
    val catalog: CatalogResponse? = null,
    val catalogError: String? = null,
    val refreshing: Boolean = false,

    val tab: StudioTab = StudioTab.Image,
    val jobs: List<StudioJob> = emptyList(),
    // History pagination: true while the next page is loading; historyEnd
    // marks that no further jobs remain.
    val historyLoadingMore: Boolean = false,
    val historyEnd: Boolean = false,
    // Free usage by tool.
    val freeUsed: Map<String, Double> = emptyMap(),

    val imagePrompt: String = "",
    val imageFamilyId: String = "",
    val imageVersionId: String = "",
    val imageModelId: String = "",
    val imageAspect: String = "1:1",
    val imageResolution: String = "",
    val imageCount: Int = 1,
    val imagePhotos: List<PhotoRef> = emptyList(),

    val cutoutCaption: String = "",
    val cutoutPhoto: PhotoRef? = null,

    val videoPrompt: String = "",
    val videoFamilyId: String = "",
    val videoVariantId: String = "",
    val videoModelId: String = "",
    val videoResolution: String = "",
    val videoDuration: String = "",
    val videoAspect: String = "",
    val videoMode: String = "",
    val videoPhoto: PhotoRef? = null,
    val videoFirst: PhotoRef? = null,
    val videoLast: PhotoRef? = null,
    val videoRefImages: List<PhotoRef> = emptyList(),
    val videoRefVideos: List<ClipRef> = emptyList(),
    val videoRefAudios: List<ClipRef> = emptyList(),
    val videoSound: Boolean = true,
    val videoSearch: Boolean = false,

    /** Validation message for the active tool, null when ready. */
    val formError: String? = null,
    /** Show the "top up" action under [formError]. */
    val offerTopup: Boolean = false,
    val submitting: Boolean = false,
    val uploading: Boolean = false,

    val walletAmount: String = "",
    val transactions: List<WalletTransaction> = emptyList(),
    val walletMessage: String? = null,
    val walletBusy: Boolean = false,

    val viewerJobId: String? = null,
    /** Which image is shown inside the viewer (0-based). */
    val viewerImageIndex: Int = 0,
    /** Bumped to ask the viewer pager to scroll to [viewerImageIndex]. */
    val viewerToken: Int = 0,

    val selectingHistory: Boolean = false,
    val selectedJobIds: Set<String> = emptySet(),
    val historyDeleting: Boolean = false,
    val historyDeleteError: String? = null,
    val saveNotice: String? = null,

    val settingsOpen: Boolean = false,
    /** Page shown inside settings. */
    val settingsPage: SettingsPage = SettingsPage.Hub,
    val accountName: String = "",
    val appVersion: String = "",
    val siteOrigin: String = "",
    val hostMessage: String? = null,
    val hostBusy: Boolean = false,

    // In-app updates.
    val checkingUpdate: Boolean = false,
    val update: AppUpdateInfo? = null,
    val updatePrompt: Boolean = false,
    val updateDownload: UpdateDownload = UpdateDownload(),

    // Job-completion notifications.
    val notifyReady: Boolean = true,
    /** One-shot system-permission request. */
    val askNotifyPermission: Boolean = false
)
