/*
 * Collects ad request settings on one PublisherAdRequest.Builder that the wrapper keeps for its
 * whole life. build then passes that builder to buildWithWelredorTargeting, which adds the SDK's
 * reaction, time and user id targeting before producing the request. Setters can be chained in any
 * order. The SDK values are read only when build runs, so they reflect the SDK's state at that
 * moment, not when the wrapper was created. Calling build again runs the targeting step again on
 * the same inner builder.
 */
package com.welredor.android.ads

import android.location.Location
import android.os.Bundle
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.mediation.MediationAdapter
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.customevent.CustomEvent
import com.welredor.android.WelredorSdk
import java.util.Date

/**
 * Wraps PublisherAdRequest.Builder so that build() always adds Welredor targeting. Every other
 * method forwards its argument unchanged and returns this for chaining.
 */
class WelredorAdRequestBuilder(private val welredor: WelredorSdk) {

    /**
     * Every forwarding method changes this one builder and it is never replaced, so settings from
     * earlier calls, including earlier build calls, stay in place.
     */
    private val builder = PublisherAdRequest.Builder()

    fun addKeyword(value: String): WelredorAdRequestBuilder {
        builder.addKeyword(value)
        return this
    }

    /**
     * This is marked deprecated to match the wrapped builder, but it still passes the value
     * through.
     */
    @Deprecated("Deprecated by PublishAdRequest.Builder")
    fun addNetworkExtras(value: NetworkExtras): WelredorAdRequestBuilder {
        builder.addNetworkExtras(value)
        return this
    }

    /**
     * clasz is the mediation adapter class that the extras bundle is attached to.
     */
    fun addNetworkExtrasBundle(clasz: Class<out MediationAdapter>, bundle: Bundle): WelredorAdRequestBuilder {
        builder.addNetworkExtrasBundle(clasz, bundle)
        return this
    }

    fun addCustomEventExtrasBundle(clasz: Class<out CustomEvent>, bundle: Bundle): WelredorAdRequestBuilder {
        builder.addCustomEventExtrasBundle(clasz, bundle)
        return this
    }

    fun addTestDevice(value: String): WelredorAdRequestBuilder {
        builder.addTestDevice(value)
        return this
    }

    @Deprecated("Deprecated by PublishAdRequest.Builder")
    fun setBirthday(value: Date): WelredorAdRequestBuilder {
        builder.setBirthday(value)
        return this
    }

    fun setContentUrl(value: String): WelredorAdRequestBuilder {
        builder.setContentUrl(value)
        return this
    }

    @Deprecated("Deprecated by PublishAdRequest.Builder")
    fun setGender(value: Int): WelredorAdRequestBuilder {
        builder.setGender(value)
        return this
    }

    fun setLocation(value: Location): WelredorAdRequestBuilder {
        builder.setLocation(value)
        return this
    }

    @Deprecated("Deprecated by PublishAdRequest.Builder")
    fun setManualImpressionsEnabled(value: Boolean): WelredorAdRequestBuilder {
        builder.setManualImpressionsEnabled(value)
        return this
    }

    fun setPublisherProvidedId(value: String): WelredorAdRequestBuilder {
        builder.setPublisherProvidedId(value)
        return this
    }

    fun setRequestAgent(value: String): WelredorAdRequestBuilder {
        builder.setRequestAgent(value)
        return this
    }

    fun tagForChildDirectedTreatment(value: Boolean): WelredorAdRequestBuilder {
        builder.tagForChildDirectedTreatment(value)
        return this
    }

    /**
     * The keys "welredor", "ptime" and "puid" are also written by build(), after anything set
     * here.
     */
    fun addCustomTargeting(key: String, value: String): WelredorAdRequestBuilder {
        builder.addCustomTargeting(key, value)
        return this
    }

    /**
     * This is the list form of the single-value overload above, and the same keys are also written
     * later by build.
     */
    fun addCustomTargeting(key: String, values: List<String>): WelredorAdRequestBuilder {
        builder.addCustomTargeting(key, values)
        return this
    }

    fun addCategoryExclusion(value: String): WelredorAdRequestBuilder {
        builder.addCategoryExclusion(value)
        return this
    }

    @Deprecated("Deprecated by PublishAdRequest.Builder")
    fun setIsDesignedForFamilies(value: Boolean): WelredorAdRequestBuilder {
        builder.setIsDesignedForFamilies(value)
        return this
    }

    /**
     * Reads reactions, time and user id from welredor at call time, adds them to the inner builder
     * and returns its build result.
     */
    fun build(): PublisherAdRequest {
        return builder.buildWithWelredorTargeting(welredor)
    }
}
