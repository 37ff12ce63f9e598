/*
 * Generic Room DAO with the insert, update and delete operations shared by every entity DAO;
 * subinterfaces add their own table queries.
 */
package com.zenvolix.bestlink.database

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {

    @Insert
    suspend fun insert(element: T)

    @Update
    suspend fun update(element: T)

    @Delete
    suspend fun delete(element: T)

    @Delete
    suspend fun deleteList(elements: List<T>)

    /**
     * A row whose key already exists is skipped instead of aborting the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertBatch(list: List<T>)
}
