/*
 * Sends one alias's properties to the identify API and turns the outcome into an Either. On
 * success it rewrites the alias with shouldPublish cleared and logs the response. On failure it
 * reports the error unless it is an IOException. The single result is returned as a Flowable,
 * which lets AliasPropertiesPublisher flatMap over it.
 */
package com.welredor.android.identify

import arrow.core.Either
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.functions.Function
import java.io.IOException
import org.reactivestreams.Publisher

// Publishes the properties of one alias and marks it as published on success
internal class ProcessAliasFunction(
    private val publisher: AliasPropertiesPublisher
) : Function<AliasEntity, Publisher<out Either<Throwable, SetPropertiesResponse>>> {
    override fun apply(alias: AliasEntity): Publisher<out Either<Throwable, SetPropertiesResponse>> =
        publisher.api
            .setProperties(alias.welredorId, SetPropertiesBody(alias.properties))
            .map<Either<Throwable, SetPropertiesResponse>> { Either.right(it) }
            .onErrorReturn { Either.left(it.mapToWelredorException(publisher.errorAdapter)) }
            .doOnSuccess { result ->
                when (result) {
                    is Either.Right -> {
                        val setProperties = result.b
                        // The row is written back only after a successful response, so failed
                        // aliases keep shouldPublish and stay stale.
                        publisher.dao.insertAliases(alias.copy(shouldPublish = false))
                        publisher.logger.v { "Published alias properties: $setProperties" }
                    }
                    is Either.Left -> {
                        val throwable = result.a
                        // The check is made on the mapped throwable. IOException failures are
                        // skipped silently, and every other failure goes to the error reporter.
                        if (throwable !is IOException) {
                            publisher.errorReporter.report("Unable to publish alias properties: $alias", throwable)
                        }
                    }
                }
            }
            .toFlowable()
}
