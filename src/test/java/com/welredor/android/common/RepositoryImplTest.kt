/*
 * migrated seeds a SharedPreferences file with an optional version and string values, builds
 * RepositoryImpl over the same name so its constructor migrates the file, and returns what the
 * file holds afterwards. The file name comes from the version, so calls with the same version
 * share a file. Every expected result ends at version 31.
 */
package com.welredor.android.common

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryImplTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun migrated(version: Int?, vararg values: Pair<String, String>): Map<String, Any?> {
        val preferences = createSharedPreferences(app, "org$version")
        preferences.edit().apply {
            // A null version leaves the key out, giving an unversioned store.
            version?.let { putInt("version", it) }
            values.forEach { (key, value) -> putString(key, value) }
        }.commit()
        // Built only for its migration side effect; the instance is not used.
        RepositoryImpl("org$version", app, Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
        return preferences.all
    }

    @Test
    fun unversionedAndNewerStoresKeepOnlyTheUserId() {
        // An unversioned store and one at 40 both keep only userId and are stamped 31.
        val expected = mapOf("version" to 31, "userId" to "u")
        assertEquals(expected, migrated(null, "userId" to "u", "sessionId" to "s"))
        assertEquals(expected, migrated(40, "userId" to "u", "configuration" to "c"))
    }

    @Test
    fun oldStoresLoseTheirConfigurationAndOthersOnlyGetTheVersion() {
        // Version 24 drops configuration; 29 keeps its values and only gets the new version.
        assertEquals(mapOf("version" to 31, "sessionId" to "s"), migrated(24, "configuration" to "c", "sessionId" to "s"))
        assertEquals(mapOf("version" to 31, "configuration" to "c"), migrated(29, "configuration" to "c"))
    }

    @Test
    fun version27LosesItsQuotesAndReadsTheUserIdPair() {
        // At 27, quoted strings are unquoted, a userId stored as a pair keeps its first element,
        // and eventSyncScript is removed.
        val fixed = migrated(27, "userId" to """{"first":"u","second":0.5}""", "sessionId" to "\"s\"", "eventSyncScript" to "x")
        assertEquals("u", fixed["userId"])
        assertEquals("s", fixed["sessionId"])
        assertEquals(null, fixed["eventSyncScript"])
        assertEquals("u", migrated(27, "userId" to "\"u\"").let { it["userId"] })
    }
}
