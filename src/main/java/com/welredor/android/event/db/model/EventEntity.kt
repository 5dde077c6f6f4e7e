package com.welredor.android.event.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A tracked event: processed once the engine has seen it, completed once the API has it.
 * properties holds the event's properties as JSON.
 */
@Entity(tableName = "events")
internal data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val time: Date,
    val properties: String,
    val processed: Boolean = false,
    val completed: Boolean = false,
    @ColumnInfo(name = "welredor_user_id") val welredorUserId: String? = null,
    val devicePublicationTime: Date? = null
)
