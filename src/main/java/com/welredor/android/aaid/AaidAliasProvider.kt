package com.welredor.android.aaid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.welredor.android.identity.AliasProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * AliasProvider implementation which sets the Google AAID as an alias
 */
@Suppress("ForbiddenComment")
// TODO for each exception type try to work out if it's a real error or not and handle appropriately (or add to ignore list
class AaidAliasProvider(private val context: Context) : AliasProvider("aaid") {

    /**
     * The blocking Advertising ID lookup runs once, at construction, on the io scheduler. A Single
     * ends after one success or one error, so a failure is never retried.
     */
    init {
        Single.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context) }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = {
                            // Don't report these exceptions remotely.
                            if (it !is IOException &&
                                    it !is GooglePlayServicesNotAvailableException &&
                                    it !is GooglePlayServicesRepairableException) {
                                // Only failures outside these three types reach reportError. Those
                                // three are only skipped.
                                reportError(it)
                            }
                        },
                        onSuccess = {
                            // Clear the alias if the user has limited ad tracking
                            if (it.isLimitAdTrackingEnabled) {
                                // When ad tracking is limited, the id is never passed to setAlias.
                                clearAlias()
                            } else {
                                setAlias(it.id)
                            }
                        }
                )
    }

    companion object {
        private const val TAG = "aaid"
    }
}
