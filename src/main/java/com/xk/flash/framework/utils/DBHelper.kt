/*
 * Keeps one lazily opened Realm database of DBXkResult records and offers suspend functions to
 * add, delete, star, unstar and list them. Every function switches to one dedicated thread, so the
 * Realm is opened and used only there and writes run one after another. After each write, every
 * registered listener is notified on that same thread. initDB must run before the first database
 * call.
 */
package com.xk.flash.framework.utils

import android.content.Context
import com.xk.flash.camera.model.DBXkResult
import com.xk.flash.camera.model.DataTransform
import com.xk.flash.camera.model.XkDataLibraryModule
import com.xk.flash.camera.model.XkResult
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

object DBHelper {
    fun initDB(context: Context) {
        Realm.init(context)
    }

    suspend fun addXkResult(xkResult: XkResult?) {
        // Listeners are notified after the transaction has committed, outside it, so they read the
        // new state.
        withContext(dispatcher) {
            realmInstance.executeTransaction { realm: Realm ->
                realm.insert(
                    DataTransform.toDbXkResult(xkResult)
                )
            }
            onUpdate()
        }
    }

    suspend fun removeXkResult(xkResult: XkResult) {
        withContext(dispatcher) {
            // Records are matched by createTime alone. Only the first match is deleted; with no
            // match nothing changes, but listeners are still notified.
            realmInstance.executeTransaction { realm: Realm ->
                val result = realm.where(DBXkResult::class.java)
                    .equalTo("createTime", xkResult.createTime)
                    .findFirst()
                result?.deleteFromRealm()
            }
            onUpdate()
        }
    }

    suspend fun addStar(xkResult: XkResult) {
        withContext(dispatcher) {
            realmInstance.executeTransaction { realm: Realm ->
                val result = realm.where(DBXkResult::class.java)
                    .equalTo("createTime", xkResult.createTime)
                    .findFirst()
                result?.isStar = true
                if (result != null) realm.copyToRealmOrUpdate(result)
            }
            onUpdate()
        }
    }

    suspend fun removeStar(xkResult: XkResult) {
        withContext(dispatcher) {
            realmInstance.executeTransaction { realm: Realm ->
                val result = realm.where(DBXkResult::class.java)
                    .equalTo("createTime", xkResult.createTime)
                    .findFirst()
                result?.isStar = false
                // Same as addStar but clears the flag. The lookup also uses createTime, so two
                // results with the same time would share one record's star.
                if (result != null) realm.copyToRealmOrUpdate(result)
            }
            onUpdate()
        }
    }

    suspend fun queryXkResult(): List<XkResult> {
        // Gives an empty list when there are no records. Each entity is converted through
        // DataTransform, so callers receive XkResult objects rather than DBXkResult ones.
        return withContext(dispatcher) {
            realmInstance
                .where(DBXkResult::class.java)
                .findAll()
                .map { entity: DBXkResult -> DataTransform.toXkResult(entity) }
        }
    }

    /**
     * 获取 xkResult 的数据库
     */
    private val realmInstance: Realm
        get() {
            var realm = realm

            if (realm == null) {
                // When the stored schema does not match version 2, the file is deleted rather than
                // migrated, so all saved results are lost.
                realm = Realm.getInstance(
                    RealmConfiguration.Builder()
                        .name("xk.realm")
                        .addModule(XkDataLibraryModule())
                        .schemaVersion(2)
                        .deleteRealmIfMigrationNeeded()
                        .build()
                )
                DBHelper.realm = realm
            }

            return realm
        }

    private var realm: Realm? = null
    private val listeners = CopyOnWriteArrayList<IOnUpdateListener>()
    private val dispatcher = newSingleThreadContext("xkThread")

    interface IOnUpdateListener {
        fun onUpdate()
    }

    fun addOnUpdateListener(listener: IOnUpdateListener) {
        listeners.add(listener)
    }

    fun removeOnUpdateListener(listener: IOnUpdateListener) {
        listeners.remove(listener)
    }

    /**
     * Runs on the xkThread, not the main thread, so a listener that updates views must switch
     * threads itself.
     */
    private fun onUpdate() {
        for (listener in listeners) {
            listener.onUpdate()
        }
    }
}
