/*
 * Realm-stored result row with a type code, creation time, name, star flag and a list of child
 * items, keyed by a generated ObjectId.
 */
package com.xk.flash.camera.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.bson.types.ObjectId

open class DBXkResult() : RealmObject() {
    @PrimaryKey
    var id = ObjectId()
    /**
     * Holds the ordinal of XkResult.Type, so reordering that enum remaps stored rows.
     */
    var type: Int = 0
    var createTime = 0L
    var name = ""
    var isStar = false
    var list = RealmList<DBXkResultItem>()

    constructor(type: Int, createTime: Long, name: String, isStar: Boolean, list: RealmList<DBXkResultItem>) : this() {
        this.type = type
        this.createTime = createTime
        this.name = name
        this.isStar = isStar
        this.list = list
    }
}
