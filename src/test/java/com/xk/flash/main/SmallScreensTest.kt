/*
 * Checks that each of three simple screens is closed by its back icon, and that WechatActivity's
 * save writes one JPEG to the gallery and hands its path to the media scanner.
 */
package com.xk.flash.main

import android.app.Activity
import android.view.View
import com.xk.flash.R
import com.xk.flash.camera.activity.InfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmallScreensTest {
    @Test
    fun eachOpensAndItsBackIconClosesIt() {
        // All three layouts use the same iv_back id, so a single loop covers them.
        for (c in listOf(PrivacyActivity::class.java, InfoActivity::class.java, WechatActivity::class.java)) {
            val a: Activity = Robolectric.buildActivity(c).setup().get()
            a.findViewById<View>(R.id.iv_back).tap()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun wechatSaveWritesItsPictureToTheGallery() {
        val save = Robolectric.buildActivity(WechatActivity::class.java).setup().get().findViewById<View>(R.id.iv_save)
        // isShown is true only if the view and all its ancestors are visible inside an attached
        // window.
        assertTrue(save.isShown)
        save.tap()
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast())
        val saved = gallery().single()
        // single() requires exactly one saved file; its name is xk_ followed by digits and .jpg,
        // and it must not be empty.
        assertTrue(saved.name.matches(Regex("xk_\\d+\\.jpg")) && saved.length() > 0)
        assertEquals(setOf(saved.path), ShadowMediaScannerConnection.getSavedPaths())
    }
}
