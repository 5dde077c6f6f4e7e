/*
 * Declares the key-value store for SDK settings, and opens a private SharedPreferences file named
 * per organisation.
 */
package com.welredor.android.common

import android.content.Context
import android.content.SharedPreferences

internal interface Repository {
    fun store(key: String, value: String?)

    operator fun get(key: String): String?

    fun clear()

    fun version(): Int
}

/**
 * Each organisationId gets its own file; "org1" opens welredor_org1.
 */
internal fun createSharedPreferences(context: Context, organisationId: String): SharedPreferences =
    context.getSharedPreferences("welredor_$organisationId", Context.MODE_PRIVATE)
