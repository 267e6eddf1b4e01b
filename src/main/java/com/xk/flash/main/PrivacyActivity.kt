/*
 * Shows the privacy screen from activity_privacy, and its back image closes the activity with
 * finish.
 */
package com.xk.flash.main

import android.os.Bundle
import android.widget.ImageView
import com.xk.flash.R
import com.xk.flash.framework.FrameworksActivity

class PrivacyActivity: FrameworksActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }
}
