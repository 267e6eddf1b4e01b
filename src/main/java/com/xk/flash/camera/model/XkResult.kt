/*
 * Serializable in-memory result whose list defaults to three empty slots, which DataTransform
 * drops before storing.
 */
package com.xk.flash.camera.model

import java.io.Serializable

data class XkResult(val type: Type,val name: String,val createTime: Long,val isStar: Boolean,val list: List<XkResultItem?> = arrayListOf<XkResultItem?>(null, null, null)): Serializable {

    enum class Type{
        PHONE,PAD,LAPTOP,CAR,SCREEN,TV,WATCH
    }
}
