/*
 * Runs AliasPropertiesPublisher once against a local stub API server and checks how a failed
 * publish is handled. A server answer rejecting the API key must reach the ErrorReporter as a
 * WelredorException carrying the server's message. A server that is already closed must report
 * nothing. In both cases the stored alias must still be listed as stale afterwards. Each test
 * builds its own in-memory Room database, and publishTo builds a new Retrofit client for the given
 * base URL.
 */
package com.welredor.android.identify

import androidx.room.Room
import com.welredor.android.common.LoggerImpl
import com.welredor.android.common.WelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.db.WelredorDatabase
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.stub.WelredorApiServer
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AliasPropertiesPublisherTest {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WelredorDatabase::class.java)
        .allowMainThreadQueries().build().aliasDao()
    /**
     * Collects every throwable given to the ErrorReporter. It belongs to the test instance, so
     * each test starts with it empty.
     */
    private val reported = mutableListOf<Throwable?>()
    private val alias = AliasEntity("u1", "aaid", mapOf("aaid" to "a1"))

    /** Publishes the stale aliases once to the given address; the alias stays stale either way. */
    private fun publishTo(baseUrl: String) {
        val api = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(IdentifyApi::class.java)
        val errors = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {
                reported.add(throwable)
            }
        }
        dao.insertAliases(alias)
        AliasPropertiesPublisher(api, moshi.adapter(RequestError::class.java), dao, errors, LoggerImpl)
            .publish().blockingAwait(1, TimeUnit.SECONDS)
        assertEquals(listOf(alias), dao.stalePropertyAliases().blockingFirst())
    }

    @Test
    fun aRefusedPublishIsReportedAndLeftForRetry() {
        WelredorApiServer("other key", "{}").use { publishTo(it.baseUrl) }
        // single() also fails the test unless exactly one throwable was reported.
        assertEquals("Unknown API key", (reported.single() as WelredorException).error.message)
    }

    @Test
    fun anUnreachableApiIsNotReported() {
        // The server is closed before publishing, so the request reaches no server.
        val closed = WelredorApiServer("key", "{}").apply { close() }
        publishTo(closed.baseUrl)
        assertEquals(emptyList<Throwable>(), reported)
    }
}
