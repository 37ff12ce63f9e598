/*
 * Room DAO for Relative rows keyed by familyUserId, with an observable list, single lookups and
 * bulk replacement.
 */
package com.zenvolix.bestlink.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.zenvolix.bestlink.entity.Relative

@Dao
interface RelativeDao : BaseDao<Relative> {

    /**
     * The LiveData re-emits whenever the Relative table changes, for example after updateAll.
     */
    @Query("SELECT * FROM Relative")
    fun getRelatives(): LiveData<List<Relative>>

    @Query("SELECT * FROM Relative WHERE familyUserId = :familyUserId LIMIT 1")
    suspend fun getRelative(familyUserId: String): Relative?

    @Query("DELETE FROM Relative WHERE familyUserId = :familyUserId")
    suspend fun deleteRelative(familyUserId: String)

    @Query("DELETE FROM Relative")
    suspend fun deleteAll()

    /**
     * Delete and insert run in one transaction, so observers never see the empty table in between;
     * duplicate keys in the list are dropped by insertBatch's IGNORE rule.
     */
    @Transaction
    suspend fun updateAll(list: List<Relative>) {
        deleteAll()
        insertBatch(list)
    }

}
