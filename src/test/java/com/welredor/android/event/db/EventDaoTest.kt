/*
 * Runs the event DAO on a fresh in-memory Room database for each test, since JUnit makes a new
 * instance per test. It checks two things: an insert past a row limit evicts the oldest events,
 * and deleting by a long id list reports only the rows it removed.
 */
package com.welredor.android.event.db

import androidx.room.Room
import com.welredor.android.db.WelredorDatabase
import com.welredor.android.event.db.model.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EventDaoTest {
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WelredorDatabase::class.java)
        .allowMainThreadQueries().build().eventDao()

    /**
     * Events differ only by name, so the assertions compare names alone.
     */
    private fun events(vararg names: String) = names.map { EventEntity(name = it, time = Date(), properties = "{}") }.toTypedArray()

    @Test
    fun insertingPastTheLimitDropsTheOldest() {
        dao.insertEvents(4, *events("a", "b", "c"))
        dao.insertEvents(4, *events("d", "e"))
        // With a limit of 4 and five events inserted in all, a (the first one in) is dropped, and
        // b to e come back in insert order.
        assertEquals(listOf("b", "c", "d", "e"), dao.unpublishedEvents().blockingGet().map { it.name })
    }

    @Test
    fun deletingManyIdsCountsEveryChunk() {
        val ids = dao.insertEvents(10, *events("a", "b", "c"))
        assertEquals(0, dao.deleteIds(emptyList()))
        // The three returned ids are mixed among the 1,092 values of the ranges 10 to 600 and 700
        // to 1200. The expected 3, followed by an empty table, shows that each existing row is
        // counted once.
        assertEquals(3, dao.deleteIds(ids.take(1) + (10L..600L) + ids[1] + (700L..1200L) + ids[2]))
        assertEquals(0, dao.countEventsSynchronous())
    }
}
