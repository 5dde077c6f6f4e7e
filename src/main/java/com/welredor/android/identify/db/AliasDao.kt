/*
 * Room queries for aliases: watch the ones still to publish, insert them, or delete one by
 * welredorId and name.
 */
package com.welredor.android.identify.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable

@Dao
internal interface AliasDao {
    /**
     * Emits again whenever the aliases change.
     */
    @Query("SELECT * FROM aliases WHERE shouldPublish = 1")
    fun stalePropertyAliases(): Flowable<List<AliasEntity>>

    /**
     * REPLACE overwrites the row with the same welredorId and name, so inserting it again with
     * shouldPublish true queues it again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAliases(vararg aliases: AliasEntity)

    @Query("DELETE FROM aliases WHERE welredorId = :welredorId AND name = :name")
    fun deleteAlias(welredorId: String, name: String)
}
