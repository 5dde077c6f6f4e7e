package com.welredor.android.common

import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import retrofit2.HttpException

/**
 * The message is the one the API sent, and the HTTP failure stays reachable as the cause.
 */
class WelredorException(val error: RequestError, cause: Throwable) : Exception(error.message, cause)

/**
 * An HTTP error whose body reads as a RequestError becomes a WelredorException; anything else is
 * returned as it is.
 */
internal fun Throwable.mapToWelredorException(errorAdapter: JsonAdapter<RequestError>): Throwable =
    (this as? HttpException)?.response()?.errorBody()?.string()
        ?.let { body -> runCatching { errorAdapter.fromJson(body) }.getOrNull() }
        ?.let { WelredorException(it, this) }
        ?: this
