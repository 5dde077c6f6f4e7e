/*
 * Defines the Room database holding tracked events and user aliases. It also defines the
 * converters Room uses to store dates as epoch milliseconds and string maps as JSON text.
 */
package com.welredor.android.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

/**
 * Room checks version against the file it opens, so a column change in either entity calls for
 * raising it.
 */
@Database(entities = [EventEntity::class, AliasEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
internal abstract class WelredorDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    abstract fun aliasDao(): AliasDao
}

internal class Converters {
    /**
     * Built once per converter instance and reused for every map column.
     */
    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, String>>(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
    )

    /**
     * Null passes through both ways, so a nullable column such as devicePublicationTime stays
     * null.
     */
    @TypeConverter
    fun toDate(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    /**
     * Stored text "null" parses to a null map, which becomes an empty map here.
     */
    @TypeConverter
    fun toMap(value: String): Map<String, String> = mapAdapter.fromJson(value) ?: emptyMap()

    @TypeConverter
    fun fromMap(map: Map<String, String>): String = mapAdapter.toJson(map)
}
