package com.welredor.android.identify.db.model

import androidx.room.Entity

/**
 * One alias of a user, named by its provider's tag, with the properties to publish for it.
 */
@Entity(tableName = "aliases", primaryKeys = ["welredorId", "name"])
internal data class AliasEntity(
    val welredorId: String,
    val name: String,
    val properties: Map<String, String>,
    val shouldPublish: Boolean = true
)
