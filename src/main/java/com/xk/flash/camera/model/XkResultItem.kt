/*
 * Serializable measurement with a check for entered input and a three-band brightness label.
 */
package com.xk.flash.camera.model

import java.io.Serializable

data class XkResultItem(val brightness: Int,val shutter: Int,val freq: Double,val svm: Double,val inputUrl: String ,val outputUrl: String): Serializable {

    fun hasSetData(): Boolean {
        return !inputUrl.isBlank() && inputUrl.isNotEmpty()
    }

    /**
     * Values from 33 to 66 inclusive give 中, below 33 give 低, and above 66 give 高.
     */
    val brightnessText: String get() {
        return when{
            brightness < 33 -> "低"
            brightness > 66 -> "高"
            else -> "中"
        }
    }
}
