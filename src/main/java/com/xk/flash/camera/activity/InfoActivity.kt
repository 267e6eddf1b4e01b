/*
 * Shows a static info screen from R.layout.activity_info, which closes when the back image is
 * tapped.
 */
package com.xk.flash.camera.activity

import android.os.Bundle
import android.widget.ImageView
import com.xk.flash.R
import com.xk.flash.framework.FrameworksActivity

class InfoActivity : FrameworksActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenAlwaysWaked(true)
        setContentView(R.layout.activity_info)
        // Back only finishes this activity, returning to whichever screen started it.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }
}
