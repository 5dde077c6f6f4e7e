package com.welredor.android.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import arrow.core.None
import arrow.core.Some
import arrow.core.toOption

import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.Moshi

/**
 * Stores per-organisation values and on construction migrates them to schema version 31, the only
 * layout the rest of this class expects.
 */
internal class RepositoryImpl(organisationId: String, context: Context, moshi: Moshi) : Repository {

    private val sharedPreferences: SharedPreferences by lazy {
        createSharedPreferences(context, organisationId)
    }

    init {
        // Runs once per instance, before any read or write, so callers always see data at version
        // 31.
        migrate(moshi)
    }

    override fun store(key: String, value: String?) {
        sharedPreferences.edit()
            .putString(key, value)
            .apply()
    }

    override operator fun get(key: String): String? =
        sharedPreferences.getString(key, null)

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    override fun version(): Int {
        // Zero means no version was ever written, which migrate treats as the oldest layout.
        return sharedPreferences.getInt(RepositoryKey.Version.key, 0)
    }

    @SuppressLint("ApplySharedPref")
    private fun migrate(moshi: Moshi) {
        val current = version()

        when {
            // Each branch ends by writing version 31, so the migration runs once per store.
            current < 31 -> {
                // Migrate to 31
                // v0 - no version stored, only the userId will be carried over
                // up to v24 - remove the stored config
                // v27 - strip double quotes from stored values
                // any other older version - only the version is updated
                when (current) {
                    // Zero is matched before the range below, so an unversioned store keeps only
                    // its user id.
                    0 -> resetWithOnlyUserId()
                    in Int.MIN_VALUE..24 -> removeConfig()
                    27 -> fix152Issue(moshi)
                    else -> sharedPreferences.edit().updateVersionToCurrent().apply()
                }
            }
            // A newer layout cannot be read safely, so everything except the user id is dropped.
            current > 31 -> {
                // Data not from the same SDK version, only the user id will be carried over
                resetWithOnlyUserId()
            }
            // Current should only be 31
        }
    }

    private fun SharedPreferences.Editor.updateVersionToCurrent(): SharedPreferences.Editor =
        putInt(RepositoryKey.Version.key, 31)

    private fun resetWithOnlyUserId() {
        // Read before clear() because clear wipes the user id with everything else.
        val userId = get(RepositoryKey.UserId.key)

        // Reset everything else
        clear()
        sharedPreferences.edit()
            .putString(RepositoryKey.UserId.key, userId)
            .updateVersionToCurrent()
            .apply()
    }

    private fun removeConfig() {
        sharedPreferences.edit()
            .remove(RepositoryKey.Configuration.key)
            .updateVersionToCurrent()
            .apply()
    }

    /**
     * Due to a bug values saved to repository or session were double quoted strings. e.g. "\"value\""
     * This fix strips the double quote values if they start and end with a double quote.
     */
    @SuppressLint("ApplySharedPref")
    private fun fix152Issue(moshi: Moshi) {
        val editor = sharedPreferences.edit()
        // Queues writes on the shared editor; a missing key stays null, and a lone quote character
        // is left as is.
        fun copyUnquoted(key: String) {
            val value = sharedPreferences.getString(key, null)
            val unquoted = if (value?.startsWith('"') == true && value.endsWith('"')) {
                value.drop(1).dropLast(1)
            } else {
                value
            }
            editor.putString(key, unquoted)
        }

        // strip string quotes
        listOf(
            RepositoryKey.SessionId,
            RepositoryKey.LastActivityTimestamp,
            RepositoryKey.Configuration,
            RepositoryKey.DeviceId
        ).forEach { copyUnquoted(it.key) }
        // The stored event-sync script is dropped rather than unquoted.
        editor.remove(RepositoryKey.EventSyncScript.key)

        // the user id may be readable as a metric chance pair; if so its user id is kept,
        // otherwise the string quotes are stripped
        val errorReporter = object : ErrorReporter {
            // Failures while parsing the user id are ignored here because the None branch below
            // falls back to unquoting.
            override fun report(message: String, throwable: Throwable?) {
            }
        }
        // Reads through the pending editor's store, so it sees the original user id value, not any
        // queued change.
        val userId = RepositoryKey.UserIdToMetricChance
            .repository(RepositoryAdapterFactory(this, moshi = moshi, errorReporter = errorReporter))
            .get()
            .toOption()
            .map { it.first }

        when (userId) {
            is None -> copyUnquoted(RepositoryKey.UserId.key)
            is Some -> editor.putString(RepositoryKey.UserId.key, userId.t)
        }

        // All queued edits and the version bump are applied together in a single apply().
        editor.updateVersionToCurrent().apply()
    }
}
