package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.logic.KeptLink
import ru.welverix.studio.logic.keepDurableLink
import ru.welverix.studio.logic.keepDurableUrl
import ru.welverix.studio.logic.newlyFinished
import ru.welverix.studio.notify.JobAlerts

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("studio", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    /** What was sent for the job about to be submitted, parked until its id is known. */
    private var pendingKeep: KeptSubmission? = null

    /** Kept inputs keyed by job id, oldest first. */
    private val keptInputs = LinkedHashMap<String, KeptSubmission>()

    private fun rememberImage(s: StudioUiState) {
        // Writes nothing while the catalog is null, so stored choices stay as they were.
        if (s.catalog == null) return
        prefs.edit()
            .putString("image_family", s.imageFamilyId)
            .putString("image_version", s.imageVersionId)
            .putString("image_model", s.imageModelId)
            .putString("image_aspect", s.imageAspect)
            .putString("image_resolution", s.imageResolution)
            .putInt("image_count", s.imageCount)
            .apply()
    }

    private fun rememberVideo(s: StudioUiState) {
        if (s.catalog == null) return
        prefs.edit()
            .putString("video_family", s.videoFamilyId)
            .putString("video_variant", s.videoVariantId)
            .putString("video_model", s.videoModelId)
            .putString("video_resolution", s.videoResolution)
            .putString("video_duration", s.videoDuration)
            .putString("video_aspect", s.videoAspect)
            .putString("video_mode", s.videoMode)
            .apply()
    }

    /** Send a note for every job that finished since the last look, when alerts are enabled. */
    private fun noteFinished(before: List<StudioJob>, after: List<StudioJob>) {
        if (!JobAlerts.enabled(prefs)) return
        for (job in newlyFinished(before, after)) {
            JobAlerts.onFinished(getApplication(), job)
        }
    }

    /**
     * Watch the ids of the active jobs while the user is logged in and alerts are enabled;
     * otherwise stop watching.
     */
    private fun watchFinishedJobs() {
        if (_state.value.loggedIn && JobAlerts.enabled(prefs)) {
            JobAlerts.watch(
                getApplication(),
                _state.value.jobs.filter { it.isActive }.mapNotNull { it.id },
            )
        } else {
            JobAlerts.stopWatch(getApplication())
        }
    }

    /** Open the job stored under "open_job" in the History tab, once logged in. */
    private fun consumePendingJob() {
        val id = prefs.getString("open_job", "").orEmpty()
        // The stored id is removed only after this check, so it waits until the user is logged in.
        if (id.isBlank() || !_state.value.loggedIn) return
        prefs.edit().remove("open_job").apply()
        _state.update {
            it.copy(
                tab = StudioTab.History,
                viewerTarget = id,
                viewerIndex = 0,
                viewerToken = it.viewerToken + 1,
            )
        }
    }

    /**
     * Fold a fresh server list into the local one, keeping local jobs whose id is not
     * blank and not yet in the server list.
     */
    private fun mergeJobList(local: List<StudioJob>, incoming: List<StudioJob>): List<StudioJob> {
        val incomingIds = incoming.mapNotNull { it.id }.toSet()
        // Local jobs the server does not list yet are kept; local jobs with a null or blank id are
        // dropped.
        val localOnly = local.filter { !it.id.isNullOrBlank() && it.id !in incomingIds }
        return sortJobs(incoming + localOnly)
    }

    /** Drop duplicate jobs by id (hash code when there is none), then sort newest first. */
    private fun sortJobs(jobs: List<StudioJob>) =
        jobs.distinctBy { it.id ?: it.hashCode().toString() }
            .sortedByDescending { it.time_created ?: 0L }

    /**
     * Key the pending kept inputs by the job's id, keeping at most 40 entries with the
     * oldest dropped first. Nothing happens while the job has no usable id.
     */
    private fun attachPending(job: StudioJob) {
        val kept = pendingKeep ?: return
        val id = job.id?.takeIf { it.isNotBlank() } ?: return
        // Removing first moves a reused id to the end of the insertion order; a plain put would
        // leave it at its old place and it could be evicted as if old.
        keptInputs.remove(id)
        keptInputs[id] = kept
        // Keys come out in insertion order, so the first key is the oldest; with 41 entries one
        // pass drops the first and leaves 40.
        while (keptInputs.size > 40) {
            val oldest = keptInputs.keys.firstOrNull() ?: break
            keptInputs.remove(oldest)
        }
        // Cleared only once attached, so a job without a usable id leaves the inputs parked for a
        // later call.
        pendingKeep = null
    }

    /** Apply kept inputs to every finished job that has them; active jobs are skipped. */
    private fun withKept(s: StudioUiState, jobs: List<StudioJob>): StudioUiState {
        var out = s
        for (j in jobs) {
            // Inputs of an active job stay kept until it finishes.
            if (j.isActive) continue
            val id = j.id ?: continue
            val kept = keptInputs[id] ?: continue
            val (next, remaining) = applyKept(out, kept, j)
            out = next
            // The updated pairs are written back so a later pass compares against the durable URLs
            // instead of what was first sent; the entry itself is kept.
            keptInputs[id] = remaining
        }
        return out
    }

    /**
     * Swap the durable links of a finished job's inputs into the matching photos and clips
     * on screen. Returns the new state and the kept submission updated with those links.
     */
    private fun applyKept(
        s: StudioUiState,
        kept: KeptSubmission,
        j: StudioJob,
    ): Pair<StudioUiState, KeptSubmission> {
        var cur = s
        var images = kept.images
        var cutout = kept.cutout
        var video = kept.video
        var first = kept.first
        var last = kept.last
        var refImages = kept.refImages
        var refVideos = kept.refVideos
        var refAudios = kept.refAudios

        if (images.isNotEmpty()) {
            val (restored, kept2) = rewritePhotos(cur.imagePhotos, images, j.inputUrls.orEmpty())
            cur = cur.copy(imagePhotos = restored)
            images = kept2
        }
        cutout?.let { (id, url) ->
            val held = cur.cutoutPhoto
            // Only a slot still holding the photo that was sent is rewritten; if it was replaced,
            // the slot and the kept pair stay as they were.
            if (held != null && held.id == id) {
                // The cutout and video slots both take the job's first input URL.
                val (restored, kept2) = keepSlot(held, url, j.inputUrls?.firstOrNull())
                cur = cur.copy(cutoutPhoto = restored)
                cutout = kept2
            }
        }
        video?.let { (id, url) ->
            val held = cur.videoPhoto
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, j.inputUrls?.firstOrNull())
                cur = cur.copy(videoPhoto = restored)
                video = kept2
            }
        }
        val options = j.videoOptions
        first?.let { (id, url) ->
            val held = cur.videoFirst
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, options?.firstFrameUrl)
                cur = cur.copy(videoFirst = restored)
                first = kept2
            }
        }
        last?.let { (id, url) ->
            val held = cur.videoLast
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, options?.lastFrameUrl)
                cur = cur.copy(videoLast = restored)
                last = kept2
            }
        }
        if (refImages.isNotEmpty()) {
            val (restored, kept2) = rewritePhotos(cur.videoRefImages, refImages, options?.referenceImageUrls.orEmpty())
            cur = cur.copy(videoRefImages = restored)
            refImages = kept2
        }

        if (refVideos.isNotEmpty()) {
            val (restored, kept2) = rewriteClips(cur.videoRefVideos, refVideos, options?.referenceVideoUrls.orEmpty())
            cur = cur.copy(videoRefVideos = restored)
            refVideos = kept2
        }
        if (refAudios.isNotEmpty()) {
            val (restored, kept2) = rewriteClips(cur.videoRefAudios, refAudios, options?.referenceAudioUrls.orEmpty())
            cur = cur.copy(videoRefAudios = restored)
            refAudios = kept2
        }

        return cur to kept.copy(
            images = images,
            cutout = cutout,
            video = video,
            first = first,
            last = last,
            refImages = refImages,
            refVideos = refVideos,
            refAudios = refAudios,
        )
    }

    /**
     * Swap a slot's photo for its durable link. Returns the photo to show and the pair to
     * keep: the new URL when it differs from the current one, otherwise what was sent.
     */
    private fun keepSlot(current: PhotoRef, sent: String, refreshed: String?): Pair<PhotoRef, Pair<Long, String>> {
        val swap = keepDurableLink(KeptLink(current.url, current.preview), sent, refreshed)
        val restored = current.copy(preview = swap.preview, url = swap.url)
        val keep = swap.url?.takeIf { it.isNotBlank() && it != current.url }
        return restored to if (keep != null) current.id to keep else current.id to sent
    }

    // Photos are matched to what was sent by id and get their durable links swapped in.
    private fun rewritePhotos(
        current: List<PhotoRef>,
        sent: List<Pair<Long, String>>,
        refreshed: List<String>,
    ): Pair<List<PhotoRef>, List<Pair<Long, String>>> {
        // Refreshed URLs are matched by the index of the sent pair, so they must come in the order
        // they were sent; with a duplicate photo id the last index wins.
        val slotOf = sent.withIndex().associate { (i, p) -> p.first to i }
        val pairs = sent.toMutableList()
        val restored = current.map { photo ->
            val i = slotOf[photo.id] ?: return@map photo
            val swap = keepDurableLink(
                KeptLink(photo.url, photo.preview),
                sent[i].second, refreshed.getOrNull(i),
            )
            // The kept pair changes only for a non-blank URL that differs from the photo's current
            // one; otherwise it stays as sent.
            swap.url?.takeIf { it.isNotBlank() && it != photo.url }?.let { pairs[i] = photo.id to it }
            // An unchanged photo is returned as the same object.
            if (swap.url != photo.url || swap.preview != photo.preview) {
                photo.copy(preview = swap.preview, url = swap.url)
            } else photo
        }
        return restored to pairs
    }

    /** Match clips and audio to what was sent by id and swap in their durable URLs. */
    private fun rewriteClips(
        current: List<ClipRef>,
        sent: List<Pair<Long, String>>,
        refreshed: List<String>,
    ): Pair<List<ClipRef>, List<Pair<Long, String>>> {
        val slotOf = sent.withIndex().associate { (i, p) -> p.first to i }
        val pairs = sent.toMutableList()
        val restored = current.map { clip ->
            val i = slotOf[clip.id] ?: return@map clip
            val url = keepDurableUrl(
                clip.url,
                sent[i].second, refreshed.getOrNull(i),
            )
            // As with photos, only a new non-blank URL replaces the sent one.
            url?.takeIf { it.isNotBlank() && it != clip.url }?.let { pairs[i] = clip.id to it }
            val swap = if (url != clip.url) clip.copy(url = url) else clip
            swap
        }
        return restored to pairs
    }

}
