/*
 * Names each key the SDK keeps in its repository, and for two keys builds typed JSON adapters over
 * the stored text.
 */
package com.welredor.android.common

import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.squareup.moshi.Types

/**
 * key is the raw string given to Repository, and two objects may share one.
 */
internal sealed class RepositoryKey(val key: String) {
    object Version : RepositoryKey("version")
    object UserId : RepositoryKey("userId")
    object Configuration : RepositoryKey("configuration")
    object SessionId : RepositoryKey("sessionId")
    object LastActivityTimestamp : RepositoryKey("lastActivityTimestamp")
    object DeviceId : RepositoryKey("deviceId")
    object EventSyncScript : RepositoryKey("eventSyncScript")

    object QueryStates : RepositoryKey("queryStates") {
        /**
         * Stored as a JSON object from query id to that query's state.
         */
        fun repository(factory: RepositoryAdapterFactory) = factory.adapter<Map<String, StateSyncQueryState>>(
            key, Types.newParameterizedType(Map::class.java, String::class.java, StateSyncQueryState::class.java)
        )
    }

    /**
     * The user id as an older layout stored it, with its metric chance.
     */
    object UserIdToMetricChance : RepositoryKey(UserId.key) {
        /**
         * Shares the userId key with UserId, so one stored string is read either as a plain id or
         * as this JSON pair; text that does not parse gives null and a report.
         */
        fun repository(factory: RepositoryAdapterFactory) =
            factory.adapter<UserIdMetricChance>(key, UserIdMetricChance::class.java)
    }
}

/**
 * Moshi writes the property names, so the stored JSON uses first and second.
 */
internal data class UserIdMetricChance(val first: String, val second: Double)
