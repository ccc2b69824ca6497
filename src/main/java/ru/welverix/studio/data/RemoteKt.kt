/*
 * Wraps suspend network calls into Remote results. HTTP errors keep their status code, with a
 * message from the body or from a status table. I/O errors and other exceptions become code 0, and
 * cancellation is rethrown.
 */
@file:JvmName("RemoteKt")

package ru.welverix.studio.data

import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/** Prefers the server's "error" field; falls back to a message by HTTP status. */
fun httpErrorMessage(error: HttpException): String {
    // Any failure while reading the error body yields empty text instead of an exception.
    val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
    val message = runCatching {
        // A body that is not JSON, is not an object or has a non-string "error" falls back to the
        // status table; an empty body with 402 gives the funds message.
        JsonParser.parseString(body).asJsonObject.get("error")?.asString.orEmpty()
    }.getOrDefault("")
    if (message.isNotBlank()) return message
    return when (error.code()) {
        401 -> "Не авторизован"
        402 -> "Недостаточно средств"
        429 -> "Слишком много запросов. Подождите немного."
        503 -> "Раздел выключен"
        else -> "Ошибка " + error.code()
    }
}

fun isBlockedMessage(message: String): Boolean {
    val text = message.trim()
    // True for the whole trimmed text "blocked" in any case, or for the given stem anywhere in the
    // text.
    return text.equals("blocked", ignoreCase = true) || text.contains("заблокир", ignoreCase = true)
}

suspend fun <T> remote(block: suspend () -> T): Remote<T> = try {
    Remote.Ok(block())
} catch (error: HttpException) {
    Remote.Fail(error.code(), httpErrorMessage(error))
} catch (error: IOException) {
    Remote.Fail(0, "Нет сети")
} catch (error: CancellationException) {
    // A cancelled caller stops here instead of going on with a failure.
    throw error
} catch (error: Exception) {
    // This branch must stay after the CancellationException branch, which also catches an
    // Exception; a null or blank message gets the same text as an IOException.
    Remote.Fail(0, error.message?.takeIf { it.isNotBlank() } ?: "Нет сети")
}
