/*
 * Result of a remote call: a value, or a failure code with a message.
 */
package ru.welverix.studio.data

sealed class Remote<out T> {
    data class Ok<T>(val value: T) : Remote<T>()
    data class Fail(val code: Int, val message: String) : Remote<Nothing>()
}
