/*
 * Room data access for the events table: it counts rows as live Flowables or as blocking calls,
 * reads unprocessed, unpublished or processed-per-user rows, and updates or deletes rows. Two
 * transactional methods cap the table size. They read the blocking count, delete the surplus
 * through the LIMIT subquery, and only then insert. Deletion by id list is split into batches, and
 * the number of rows removed from each batch is added up.
 */
package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date

@Dao
internal abstract class EventDao {

    @Query("SELECT COUNT(*) FROM events")
    abstract fun countEvents(): Flowable<Int>

    // Blocking variant of countEvents
    @Query("SELECT COUNT(*) FROM events")
    abstract fun countEventsSynchronous(): Int

    @Query("SELECT COUNT(*) FROM events WHERE completed = 0")
    abstract fun countUnpublishedEvents(): Flowable<Int>

    @Query("SELECT id FROM events")
    protected abstract fun allEventIds(): List<Long>

    @Query("SELECT * FROM events WHERE processed = 0")
    abstract fun unprocessedEvents(): Single<List<EventEntity>>

    @Query("SELECT * FROM events WHERE completed = 0")
    abstract fun unpublishedEvents(): Single<List<EventEntity>>

    @Query("SELECT count(*) FROM events WHERE processed = 0")
    protected abstract fun hasUnprocessedEventsAsInt(): Flowable<Int>

    /**
     * Turns the live count into a flag that is true when the count is above zero, so for example 3
     * gives true and 0 gives false.
     */
    open fun hasUnprocessedEvents(): Flowable<Boolean> =
        hasUnprocessedEventsAsInt()
            .map { unprocessedCount -> unprocessedCount > 0 }

    /**
     * Splits the ids into batches of 500 so each IN clause binds at most 500 parameters. For
     * example, 1,200 ids run as 500, 500 and 200, and the result is the sum of rows deleted. An
     * empty list runs no query and returns 0.
     */
    open fun deleteIds(ids: List<Long>): Int {
        return ids
            .chunked(500)
            .fold(0) { count: Int, idsToDelete: List<Long> ->
                count + doDeleteIds(idsToDelete)
            }
    }

    @Query("DELETE FROM events WHERE id IN (:ids)")
    protected abstract fun doDeleteIds(ids: List<Long>): Int

    @Query("SELECT * FROM events WHERE welredor_user_id = :userId AND processed = 1")
    abstract fun processedEventsForUser(userId: String): Single<List<EventEntity>>

    /**
     * Removes `number` rows picked by an unordered SELECT id LIMIT subquery.
     */
    @Query("DELETE FROM events WHERE id IN (SELECT id FROM events LIMIT :number)")
    protected abstract fun deleteOldest(number: Int): Int

    @Insert
    protected abstract fun trackEvents(vararg event: EventEntity): List<Long>

    @Update
    abstract fun updateEvents(events: List<EventEntity>): Int

    /**
     * Marks one row as processed and stamps it with the publication time and user id.
     */
    @Query("UPDATE events SET processed = 1, devicePublicationTime = :time, welredor_user_id = :welredorId WHERE id = :eventId")
    abstract fun setWelredorIdAndTime(eventId: Long, time: Date, welredorId: String)

    @Query("DELETE FROM events WHERE welredor_user_id = :userId")
    abstract fun clearEventsOfUser(userId: String)

    @Transaction
    open fun limitEvents(maxEvents: Int) {
        // With 130 rows and maxEvents 100, this gives 30 rows to delete. At 100 rows or fewer the
        // result is zero or less, and nothing is deleted.
        val eventsToDelete = countEventsSynchronous() - maxEvents
        if (eventsToDelete > 0) {
            deleteOldest(eventsToDelete)
        }
    }

    // Deletes the oldest events first so that the new ones fit within maxEvents
    @Transaction
    open fun insertEvents(maxEvents: Int, vararg event: EventEntity): List<Long> {
        // The count and the new events are combined before inserting. With 98 rows, 5 new events
        // and maxEvents 100, the result is 3 deletions. The transaction keeps the count, delete
        // and insert together.
        val eventsToDelete = countEventsSynchronous() + event.size - maxEvents
        if (eventsToDelete > 0) {
            deleteOldest(eventsToDelete)
        }
        return trackEvents(*event)
    }
}
