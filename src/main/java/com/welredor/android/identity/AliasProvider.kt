package com.welredor.android.identity

import arrow.core.Either
import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import io.reactivex.subjects.BehaviorSubject

/**
 * Supplies one alias of the user, named by its tag. The SDK follows the latest update: an alias,
 * its removal, or an error to report.
 */
open class AliasProvider(internal val tag: String) {
    /**
     * The subject keeps the latest update for late subscribers. Errors go out as values rather
     * than through onError, so later updates still flow.
     */
    internal val updates: BehaviorSubject<Either<Throwable, Option<String>>> = BehaviorSubject.create()

    protected fun setAlias(alias: String) {
        updates.onNext(Either.right(Some(alias)))
    }

    protected fun clearAlias() {
        updates.onNext(Either.right(None))
    }

    protected fun reportError(throwable: Throwable) {
        updates.onNext(Either.left(throwable))
    }
}
