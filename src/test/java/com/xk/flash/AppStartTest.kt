/*
 * Checks that the privacy prompt shows on a first launch and that, once confirmed, a later
 * MainActivity starts with it hidden, so the confirmation outlives the activity that recorded it.
 */
package com.xk.flash

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xk.flash.framework.FrameworksApplication
import com.xk.flash.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsPrivacyPromptUntilConfirmed() {
        assertTrue(RuntimeEnvironment.getApplication() is FrameworksApplication)
        // Runs before the activity is built, because opening the main screen loads rankings from
        // the server URL stored here.
        TestServer.pointAppAtIt()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, first.findViewById<ConstraintLayout>(R.id.tip_view).visibility)
        first.findViewById<TextView>(R.id.btn_confirm).performClick()

        // A new instance in the same sandbox reads whatever the confirm click persisted, so the
        // prompt starts gone.
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, later.findViewById<ConstraintLayout>(R.id.tip_view).visibility)
    }
}
