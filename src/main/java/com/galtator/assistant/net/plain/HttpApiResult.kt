/*
 * Outcome of an HTTP call; Success may carry a null body.
 */
package com.galtator.assistant.net.plain

sealed class HttpApiResult<out T> {
    class Success<out T>(val data: T?) : HttpApiResult<T>()

    class Failure(val message: String?) : HttpApiResult<Nothing>()
}
