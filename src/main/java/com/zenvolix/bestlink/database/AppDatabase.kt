/*
 * Keeps one Room database holding the Relative and LogEvent tables. obtain() builds it lazily from
 * the application context, using double-checked locking on the companion. rebuildDatabase() takes
 * the same lock to close the database, delete its file and build a fresh one, so obtain() returns
 * the new instance afterwards. clearDatabase() empties both tables but keeps the file.
 */
package com.zenvolix.bestlink.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.Relative
import com.zenvolix.bestlink.log.LogEvent
import kotlinx.coroutines.launch

/**
 * With fallbackToDestructiveMigration and no migrations, raising the version drops and recreates
 * every table, so all stored data is lost.
 */
@Database(
    entities = [
        Relative::class,
        LogEvent::class],
    version = 4,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun relativeDao(): RelativeDao

    abstract fun logEventDao(): LogEventDao

    companion object {

        private const val DATABASE_NAME: String = "app_data_database.db"
        /**
         * Volatile so a thread that passes the unlocked null check in obtain() sees a fully built
         * instance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun obtain(): AppDatabase {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(
                            CommonApp.obtain(), AppDatabase::class.java, DATABASE_NAME
                        ).fallbackToDestructiveMigration().build()
                    }
                }
            }
            return instance!!
        }

        /**
         * 重建数据库
         */
        fun rebuildDatabase() {
            val app = CommonApp.obtain() as App
            // Runs on the app's worker scope, so this method returns before the new database
            // exists.
            app.applicationWorkerScope.launch {
                try {
                    synchronized(this@Companion) {
                        instance?.close()
                        app.deleteDatabase(DATABASE_NAME)
                        instance = Room.databaseBuilder(
                            app, AppDatabase::class.java, DATABASE_NAME
                        ).fallbackToDestructiveMigration().build()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        suspend fun clearDatabase() {
            obtain().relativeDao().deleteAll()
            obtain().logEventDao().deleteAll()
        }

    }

}
