package com.welredor.android.common

import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Reads and writes typed values as JSON under repository keys.
 */
internal class RepositoryAdapterFactory(
    private val repository: Repository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    fun <T> adapter(key: String, type: Type) = RepositoryAdapter<T>(key, type)

    inner class RepositoryAdapter<T>(private val key: String, type: Type) {
        // Built once per adapter, so every read and write reuses it.
        private val jsonAdapter = moshi.adapter<T>(type)

        /**
         * Null when nothing is stored or the stored value cannot be read; the latter is reported.
         */
        fun get(): T? = try {
            // A missing key gives null with nothing reported; only a failure to read or parse is
            // reported.
            repository[key]?.let { jsonAdapter.fromJson(it) }
        } catch (e: Exception) {
            errorReporter.report("Unable to read $key", e)
            null
        }

        fun set(value: T) {
            // Replaces any value stored earlier under the key.
            repository.store(key, jsonAdapter.toJson(value))
        }
    }
}
