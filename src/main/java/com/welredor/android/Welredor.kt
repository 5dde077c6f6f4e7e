/*
 * Construction wires everything at once: a user id kept across launches, a fresh session id, a
 * Room event store named per workspace, and a Retrofit API that adds the key to each request.
 * Tracked events are inserted into the store. Once the engine has started, store changes drive
 * processing through the engine on its scheduler, and then publishing. Engine query states are
 * saved and fed to a BehaviorSubject, which currentReactions and the triggers provider read. close
 * disposes every subscription.
 */
package com.welredor.android

import android.app.Application
import android.content.Context
import androidx.room.Room
import arrow.core.Either
import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.api.EventsBody
import com.welredor.android.api.WelredorApi
import com.welredor.android.common.LoggerImpl
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.RepositoryKey
import com.welredor.android.common.model.RequestError
import com.welredor.android.db.WelredorDatabase
import com.welredor.android.engine.EngineFactory
import com.welredor.android.engine.StateSyncEngineImpl
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.reactions
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.ActivityTracker
import com.welredor.android.internal.FunctionQueue
import com.welredor.android.internal.RunningDependencies
import com.welredor.android.internal.TriggersProviderImpl
import com.welredor.android.internal.TriggersProviderSyntax
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.util.Date
import java.util.UUID

/**
 * The SDK for one workspace. On creation it restores the user, opens the event store, follows the
 * alias providers and starts the state-sync engine with the script its API serves at baseUrl.
 * Tracked events are stored, run through the engine and published.
 */
class Welredor(
    context: Context,
    private val workspaceId: String,
    apiKey: String,
    aliasProviders: List<AliasProvider>,
    baseUrl: String
) : WelredorSdk {
    private val logger = LoggerImpl
    /**
     * Errors are only logged, never rethrown.
     */
    private val errorReporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) = logger.e(throwable) { message }
    }
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Turns event properties into JSON for the store and parses them back in toEvent.
     */
    private val propertiesAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val repository = RepositoryImpl(workspaceId, context, moshi)
    /**
     * Reused from the repository across launches; it is generated and stored only the first time.
     */
    private val userId = repository[RepositoryKey.UserId.key]
        ?: UUID.randomUUID().toString().also { repository.store(RepositoryKey.UserId.key, it) }
    /**
     * A new session id for each instance, stored so it replaces the previous one.
     */
    private val sessionId = UUID.randomUUID().toString().also { repository.store(RepositoryKey.SessionId.key, it) }
    private val savedQueryStates =
        RepositoryKey.QueryStates.repository(RepositoryAdapterFactory(repository, moshi, errorReporter))
    private val database =
        Room.databaseBuilder(context, WelredorDatabase::class.java, "welredor-$workspaceId").build()
    private val eventDao = database.eventDao()
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("X-Api-Key", apiKey).build())
        }.build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
    private val api = retrofit.create(WelredorApi::class.java)
    private val engine = StateSyncEngineImpl(moshi, EngineFactory(), errorReporter, logger, null)
    /**
     * Starts as an empty map, so currentReactions has a value before the engine runs.
     */
    private val queryStates = BehaviorSubject.createDefault(emptyMap<String, StateSyncQueryState>())
    private val subscriptions = CompositeDisposable()
    private val application = context.applicationContext as Application
    private val triggers = object : TriggersProviderSyntax {
        override val metricTracker = MetricTracker()
        override val functionQueue = FunctionQueue()
        override val activityTracker = ActivityTracker()
    }

    private val eventTracker = object : EventTracker {
        override fun track(name: String, properties: EventProperties) {
            val event = EventEntity(name = name, time = Date(), properties = propertiesAdapter.toJson(properties.toMap()))
            // Inserts run on the single scheduler, one at a time in the order of the calls.
            Completable.fromAction { eventDao.insertEvents(MAX_EVENTS, event) }
                .subscribeOn(Schedulers.single())
                .subscribe({}, { errorReporter.report("Unable to store the event $name", it) })
        }
    }

    init {
        application.registerActivityLifecycleCallbacks(triggers.activityTracker)
        // Each provider's updates are applied on io, and an error from one provider ends only its
        // own subscription.
        aliasProviders.forEach { provider ->
            subscriptions += provider.updates.observeOn(Schedulers.io()).subscribe(
                { followAlias(provider.tag, it) },
                { errorReporter.report("Unable to store the ${provider.tag} alias", it) }
            )
        }
        subscriptions += AliasPropertiesPublisher(
            retrofit.create(IdentifyApi::class.java),
            moshi.adapter(RequestError::class.java),
            database.aliasDao(),
            errorReporter,
            logger
        ).publish().subscribe({}, { errorReporter.report("Alias publishing stopped", it) })
        // Processing and publishing are set up only after the script download succeeds; on failure
        // the error is reported and tracked events stay stored without being processed.
        subscriptions += api.stateSyncScript(workspaceId)
            .map { start(it.string()) }
            .subscribe({ running() }, { errorReporter.report("Unable to start the engine", it) })
    }

    fun eventTracker(): EventTracker = eventTracker

    fun triggersProvider(): TriggersProvider = triggers.triggersProvider()

    override fun <T> trackApiCall(function: ApiFunction, block: () -> T): T =
        triggers.metricTracker.trackApiCall(function, block)

    override val currentReactions: Map<String, Any>
        get() = queryStates.value.orEmpty().reactions()

    override fun currentUserId(): String = userId

    /**
     * Stops following events, aliases, activities and the engine; what runs at that moment ends.
     */
    fun close() {
        subscriptions.dispose()
        application.unregisterActivityLifecycleCallbacks(triggers.activityTracker)
    }

    /**
     * Runs the block on the engine's scheduler and blocks the caller until it returns, rethrowing
     * any error it raises.
     */
    private fun <T> onEngine(block: () -> T): T =
        Single.fromCallable(block).subscribeOn(engine.engineScheduler()).blockingGet()

    private fun start(script: String) {
        // Stored events are read before the engine is created, and the engine calls then run in
        // order: create, cache, restore the states, start.
        val cachedEvents = eventDao.processedEventsForUser(userId).blockingGet().map { it.toEvent() }
        val savedStates = savedQueryStates.get().orEmpty()
        onEngine {
            engine.create(script)
            engine.setEventsCache(cachedEvents)
            engine.updateInternalState(savedStates)
            engine.start(userId, sessionId, emptyMap(), emptySet(), LookalikeData(emptyList()))
        }
    }

    private fun running() {
        // Each new state map is saved for the next launch and then published to readers.
        subscriptions += engine.queryStatesObservable.observeOn(Schedulers.io()).subscribe { (_, states) ->
            savedQueryStates.set(states)
            queryStates.onNext(states)
        }
        // Each time the store reports unprocessed events, processEvents runs; an error ends this
        // subscription.
        subscriptions += eventDao.hasUnprocessedEvents().filter { it }
            .subscribe({ processEvents() }, { errorReporter.report("Unable to process events", it) })
        subscriptions += eventDao.countUnpublishedEvents().filter { it > 0 }
            .concatMapCompletable { publishEvents() }
            .subscribe()
        // The triggers queue starts only now, with the live query states.
        triggers.functionQueue.start(RunningDependencies(TriggersProviderImpl(queryStates)))
    }

    private fun processEvents() {
        // Blocks to read the unprocessed events; if the engine call throws, none are marked, and
        // the error ends the processing subscription.
        val events = eventDao.unprocessedEvents().blockingGet()
        onEngine { engine.processEvents(events.map { it.toEvent() }) }
        events.forEach { eventDao.setWelredorIdAndTime(it.id, Date(), userId) }
    }

    /**
     * Sends the processed events not yet published; a failure leaves them for the next change.
     */
    private fun publishEvents(): Completable =
        eventDao.unpublishedEvents()
            .map { events -> events.filter { it.processed } }
            .filter { it.isNotEmpty() }
            .flatMapCompletable { events ->
                api.publishEvents(workspaceId, EventsBody(userId, events.map { it.toEvent() }))
                    .doOnComplete { eventDao.updateEvents(events.map { it.copy(completed = true) }) }
            }
            .doOnError { if (it !is IOException) errorReporter.report("Unable to publish events", it) }
            .onErrorComplete()

    private fun followAlias(tag: String, update: Either<Throwable, Option<String>>) {
        when (update) {
            is Either.Left -> errorReporter.report("The $tag alias provider failed", update.a)
            is Either.Right -> when (val alias = update.b) {
                is Some -> database.aliasDao().insertAliases(AliasEntity(userId, tag, mapOf(tag to alias.t)))
                is None -> database.aliasDao().deleteAlias(userId, tag)
            }
        }
    }

    /**
     * A null parse result becomes an empty property map.
     */
    private fun EventEntity.toEvent() = Event(name, time.time, propertiesAdapter.fromJson(properties).orEmpty())

    companion object {
        private const val MAX_EVENTS = 1000
    }
}
