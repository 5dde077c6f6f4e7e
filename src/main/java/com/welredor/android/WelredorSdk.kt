package com.welredor.android

import com.welredor.android.metrics.ApiFunction

/**
 * What ad targeting reads from a running SDK.
 */
interface WelredorSdk {
    /**
     * Runs the block, counting the call under the given function.
     */
    fun <T> trackApiCall(function: ApiFunction, block: () -> T): T

    /**
     * Reaction name to the ids of the matched queries that carry it, e.g. "dfp" to [101].
     */
    val currentReactions: Map<String, Any>

    fun currentUserId(): String
}
