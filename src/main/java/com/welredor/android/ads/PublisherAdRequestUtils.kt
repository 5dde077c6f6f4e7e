/*
 * Adds SDK targeting to a PublisherAdRequest builder: reaction segments under "welredor", the
 * current time under "ptime" and the current user id under "puid". buildWithWelredorTargeting adds
 * these values and then builds the request.
 */
@file:JvmName("PublisherAdRequestUtils")

package com.welredor.android.ads

import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.metrics.ApiFunction

private const val WELREDOR_TARGETING_KEY = "welredor"

private const val REACTIONS_KEY = "dfp"

private const val WELREDOR_TIME_KEY = "ptime"

private const val WELREDOR_USER_ID_KEY = "puid"

/**
 * The mapped list is produced inside trackApiCall, and trackApiCall's return value becomes this
 * function's result.
 */
fun getReactionSegments(welredor: WelredorSdk): List<String> =
    welredor.trackApiCall(ApiFunction.ADD_REACTION_SEGMENTS) {
        // A missing "dfp" entry gives an empty list. toInt truncates, so [3.0, 12.7] becomes ["3",
        // "12"].
        val reactions = welredor.currentReactions[REACTIONS_KEY] as List<Number>? ?: emptyList()

        reactions.map {
            // DFP targeting will be a String, so convert the number to something that looks like an int (with no decimals)
            it.toInt().toString()
        }
    }

internal fun PublisherAdRequest.Builder.addWelredorTargeting(welredor: WelredorSdk): PublisherAdRequest.Builder {
    return this
        .addCustomTargeting(WELREDOR_TARGETING_KEY, getReactionSegments(welredor))
        .addCustomTargeting(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
        .addCustomTargeting(WELREDOR_USER_ID_KEY, welredor.currentUserId())
}

fun PublisherAdRequest.Builder.buildWithWelredorTargeting(welredor: WelredorSdk): PublisherAdRequest {
    return this.addWelredorTargeting(welredor).build()
}
