/*
 * Checks that the notification-style choices set both the label on the main screen and what the
 * services post. The test opens the dialog from layout1_2, picks a choice and takes the
 * NotifiService intent that was started. It then runs that service by hand and reads the posted
 * notification from the shadow NotificationManager. Which notification appears depends on both the
 * choice and the vpn_enabled pref.
 */
package jp.gartenia.android.ad_blocker

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import jp.gartenia.android.ad_blocker.Host.app
import jp.gartenia.android.ad_blocker.Host.prefs

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() = Host.grant()

    /** The shown notification's text, or null when none is shown. */
    private fun shown(): String? =
        shadowOf(manager).allNotifications.singleOrNull()?.let { shadowOf(it).contentText.toString() }

    @Test
    fun eachChoiceInTheDialogSetsTheLabelAndTheNotification() {
        val screen = Robolectric.buildActivity(AdsStopActivity::class.java).setup().get()
        val label = screen.findViewById<TextView>(R.id.notification_text_2)!!
        // Cleared first, so that nextStartedService returns the service started by each choice.
        shadowOf(app).clearStartedServices()
        val on = app.getString(R.string.blocking_on)
        val off = app.getString(R.string.blocking_off)
        // choice, its label, the notification while blocking is off, then while it is on
        val choices = listOf(
            Triple(R.id.select1, R.string.te16, listOf(off, on)),
            Triple(R.id.select3, R.string.te18, listOf(null, on)),
            Triple(R.id.select1_2, R.string.adb37, listOf(null, null))
        )
        // expected[0] is the notification while blocking is off, expected[1] while it is on.
        // select1 shows both states, select3 only the on state, and select1_2 shows neither.
        for ((choice, text, expected) in choices) {
            for ((i, enabled) in listOf(false, true).withIndex()) {
                prefs.edit().putBoolean("vpn_enabled", enabled).apply()
                screen.findViewById<View>(R.id.layout1_2)!!.performClick()
                Host.idle()
                val dialog = screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
                dialog.dialog!!.findViewById<View>(choice).performClick()
                Host.idle()
                assertEquals(app.getString(text), label.text.toString())
                val started = shadowOf(app).nextStartedService
                assertEquals(NotifiService::class.java.name, started.component!!.className)
                // The started intent is not run by Robolectric, so the service is built from it
                // and given one startCommand.
                Robolectric.buildService(NotifiService::class.java, started).create().startCommand(0, 1)
                assertEquals(expected[i], shown())
            }
        }
    }

    @Test
    fun command2ShowsTheOffStateNotification() {
        // Pattern 1 with blocking off, plus COMMAND 2, must post the blocking_off text.
        prefs.edit().putInt("notifi_pattern", 1).putBoolean("vpn_enabled", false).apply()
        Robolectric.buildService(AdStopService::class.java, Intent().putExtra("COMMAND", 2)).create().startCommand(0, 1)
        assertEquals(app.getString(R.string.blocking_off), shown())
    }
}
