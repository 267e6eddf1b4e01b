/*
 * Realm-stored single measurement with brightness, shutter, freq and svm values plus input and
 * output URLs, each row keyed by its own ObjectId.
 */
package com.xk.flash.camera.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.bson.types.ObjectId

open class DBXkResultItem() : RealmObject() {
    @PrimaryKey
    var id = ObjectId()
    var brightness = 0
    var shutter = 0
    var freq = 0.0
    var svm = 0.0
    var inputUrl = ""
    var outputUrl = ""

    /**
     * Sets every field but id, which keeps the ObjectId generated at construction.
     */
    constructor(brightness: Int, shutter: Int, freq: Double, svm: Double, inputUrl: String, outputUrl: String) : this() {
        this.brightness = brightness
        this.shutter = shutter
        this.freq = freq
        this.svm = svm
        this.inputUrl = inputUrl
        this.outputUrl = outputUrl
    }
}
