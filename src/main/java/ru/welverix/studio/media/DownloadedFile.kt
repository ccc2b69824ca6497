package ru.welverix.studio.media

/**
 * A result file fetched as it is stored on the site: its bytes, the MIME type the server gave
 * (or one guessed from the name) and a file name that always carries an extension.
 */
class DownloadedFile(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String,
)
