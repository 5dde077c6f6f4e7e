/*
 * Publishes alias properties. It takes each list of aliases that the DAO reports as stale and
 * skips empty lists. It logs the attempt, then sends every alias through ProcessAliasFunction, one
 * call per alias. Results are thrown away, so callers only see completion or an error.
 */
package com.welredor.android.identify

import arrow.core.Either
import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer

internal class AliasPropertiesPublisher(
    internal val api: IdentifyApi,
    internal val errorAdapter: JsonAdapter<RequestError>,
    internal val dao: AliasDao,
    internal val errorReporter: ErrorReporter,
    internal val logger: Logger
) {
    /**
     * Each alias becomes its own inner publisher. Per-alias failures arrive as Left values, so
     * they do not end the outer flatMap.
     */
    private val processAliasTransformer: FlowableTransformer<AliasEntity, Either<Throwable, SetPropertiesResponse>> =
        FlowableTransformer { upstream -> upstream.flatMap(ProcessAliasFunction(this)) }

    /**
     * ignoreElements drops the Either results, so the Completable finishes only when the DAO
     * Flowable completes.
     */
    internal fun publish(): Completable =
        dao
            .stalePropertyAliases()
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish alias properties")
            .flatMap { aliases ->
                Flowable
                    .fromIterable(aliases)
                    .compose(processAliasTransformer)
            }
            .ignoreElements()
}
