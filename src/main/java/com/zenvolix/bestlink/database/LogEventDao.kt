/*
 * Room DAO for the LogEvent table that reads every event or deletes them all, on top of BaseDao's
 * writes.
 */
package com.zenvolix.bestlink.database

import androidx.room.Dao
import androidx.room.Query
import com.zenvolix.bestlink.log.LogEvent

@Dao
interface LogEventDao : BaseDao<LogEvent> {

    @Query("SELECT * FROM LogEvent")
    suspend fun getAllEvents(): List<LogEvent>?

    @Query("DELETE FROM LogEvent")
    suspend fun deleteAll()

}
