package com.xk.flash.camera.model

import io.realm.RealmList

object DataTransform {

    // The type is stored in the database as the enum ordinal
    fun toXkResult(entity: DBXkResult): XkResult = with(entity) {
       // An ordinal outside 0..6 throws. Null slots are dropped, so the list may come back shorter
       // than three and lose slot positions.
       XkResult(XkResult.Type.values()[this.type],name,createTime,isStar,list.mapNotNull { item ->
            item?.let {
                XkResultItem(it.brightness,it.shutter,it.freq,it.svm,it.inputUrl,it.outputUrl)
            }
        })
    }

    // Empty slots and items without input are not stored
    fun toDbXkResult(xkResult: XkResult?): DBXkResult? = xkResult?.run {
        DBXkResult(type.ordinal,createTime,name,isStar,RealmList<DBXkResultItem>().apply {
            addAll(list.mapNotNull { item ->
                item?.takeIf { it.hasSetData() }?.let {
                    DBXkResultItem(it.brightness,it.shutter,it.freq,it.svm,it.inputUrl,it.outputUrl)
                }
            })
        })
    }
}
