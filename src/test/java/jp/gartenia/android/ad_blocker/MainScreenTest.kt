/*
 * Drives AdsStopActivity through Robolectric and checks what its rows, menu, dialogs and intents
 * do. Every test starts with both permissions granted and VPN consent already given, because
 * setUp() makes prepare return null. Each test launches the screen, then acts through clicks, menu
 * items, new intents or pause/resume cycles. State passes through the shared "app" prefs, which
 * the tests both seed and read. Started activities and services are taken from the shadows in the
 * order they were queued.
 */
package jp.gartenia.android.ad_blocker

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity
import jp.gartenia.android.my_rate_recommend.MyRate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService

import jp.gartenia.android.ad_blocker.Host.app
import jp.gartenia.android.ad_blocker.Host.prefs

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The store page address that the pro button, the trial-limit dialog and the rating prompt are
     * all expected to open.
     */
    private val store = "market://details?id=jp.gartenia.android.ad_blocker"

    @Before
    fun setUp() {
        Host.grant()
        // A null prepare result means consent was already given, so no consent dialog gets in the
        // way of the other tests.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * setup() runs create, start, post-create, resume, visible, so the screen's resume logic has
     * already run when this returns.
     */
    private fun launch(): ActivityController<AdsStopActivity> =
        Robolectric.buildActivity(AdsStopActivity::class.java).setup()

    private fun text(screen: AdsStopActivity, id: Int) = screen.findViewById<TextView>(id)!!.text.toString()

    /**
     * Used right after an action, because only the most recently shown AlertDialog can be read.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun thePermissionGateHandsOverUntilGrantedThenReturns() {
        // With overlay drawing refused, the screen must hand over to the permission activity and
        // finish. That activity lists the adb36 description with an allow button that opens the
        // overlay settings. Once the grant is set, a pause/resume cycle sends it back to
        // AdsStopActivity and it finishes too.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = launch().get()
        val handover = shadowOf(screen).nextStartedActivity
        assertEquals(MP_PermissionActivity::class.java.name, handover.component!!.className)
        assertTrue(handover.getBooleanExtra("overlay", false))
        assertTrue(screen.isFinishing)

        val gate = Robolectric.buildActivity(MP_PermissionActivity::class.java, handover).setup()
        // The permission screen's content view is a vertical list: the description text sits at
        // child 0 and its button at child 1.
        val asks = (gate.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        assertEquals(app.getString(R.string.adb36), (asks.getChildAt(0) as TextView).text.toString())
        (asks.getChildAt(1) as Button).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(gate.get()).nextStartedActivity.action)
        assertFalse(gate.get().isFinishing)
        ShadowSettings.setCanDrawOverlays(true)
        gate.pause().resume()
        assertEquals(AdsStopActivity::class.java.name, shadowOf(gate.get()).nextStartedActivity.component!!.className)
        assertTrue(gate.get().isFinishing)

        // Notifications missing (SDK 33+): asked for together with the overlay.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val again = launch().get()
        assertTrue(shadowOf(again).nextStartedActivity.getBooleanExtra("notification", false))
    }

    @Test
    fun statisticsShowTheMonthCountAndTrafficAndClearAtANewMonth() {
        val controller = launch()
        val screen = controller.get()
        // Three blocks, including a repeated host, count as 3. A pause/resume cycle is needed so
        // the screen reads the new count.
        MyDatabaseHelper(app).apply { addBlock("a.example"); addBlock("a.example"); addBlock("b.example") }
        controller.pause().resume()
        val month = LocalDate.now().format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH))
        assertEquals(month, text(screen, R.id.date_text))
        assertEquals("3", text(screen, R.id.block_text))
        // Three blocks show as 90.7 KB, three times the 30.2 KB that
        // convertBytesToSuitableUnit(1.0) gives below.
        assertEquals("90.7 KB", text(screen, R.id.traffic_text))

        // Removing the key for the current month stands for a new month, so the count falls back
        // to 0.
        prefs.edit().remove(screen.getCurrentYearMonth()).apply()
        controller.pause().resume()
        assertEquals("0", text(screen, R.id.block_text))

        assertEquals("0 B", screen.convertBytesToSuitableUnit(0.0))
        assertEquals("30.2 KB", screen.convertBytesToSuitableUnit(1.0))
        assertEquals("3.0 MB", screen.convertBytesToSuitableUnit(100.0))
        // 100.0 becomes 3.0 MB. 4.0e7 stays in GB at 1152.9, so GB is the largest unit reached.
        assertEquals("1152.9 GB", screen.convertBytesToSuitableUnit(4.0e7))
    }

    @Test
    fun messageAndSleepRowsFlipTheirSetting() {
        val screen = launch().get()
        // Each entry lists the row, its prefs key, the state label and the switch. The entries are
        // List<Any>, hence the casts below.
        for ((row, key, state, switch) in listOf(
            listOf(R.id.layout5_2, "message", R.id.message_text_2, R.id.onoff5_2),
            listOf(R.id.layout7, "sleep_to_off", R.id.message_text_7, R.id.onoff7)
        )) {
            // The value is read with a default of true, as when the key is unset. The two clicks
            // flip it and then restore it.
            val before = prefs.getBoolean(key as String, true)
            for (value in listOf(!before, before)) {
                screen.findViewById<View>(row as Int)!!.performClick()
                // Reading with the default !value passes only if the click actually wrote the key.
                assertEquals(value, prefs.getBoolean(key, !value))
                assertEquals(value, screen.findViewById<SwitchCompat>(switch as Int)!!.isChecked)
                // te0013 is shown for on and te0014 for off.
                assertEquals(app.getString(if (value) R.string.te0013 else R.string.te0014), text(screen, state as Int))
            }
        }
    }

    @Test
    fun widgetAndQuickPanelRowsOpenTheirExplanations() {
        val screen = launch().get()
        for (row in listOf(R.id.layout2_3, R.id.layout3_3)) {
            screen.findViewById<View>(row)!!.performClick()
            Host.idle()
            // Both rows show a DialogFragment tagged "dialog". Its show and dismiss are posted,
            // hence the idle() calls around the clicks.
            val dialog = (screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog!!
            assertTrue(dialog.isShowing)
            if (row == R.id.layout3_3) {
                // Only the quick-panel row's text is checked: adb11 formatted with adb12.
                val expected = app.getString(R.string.adb11, app.getString(R.string.adb12))
                assertEquals(expected, dialog.findViewById<TextView>(R.id.text).text.toString())
            }
            dialog.findViewById<View>(R.id.dialog_button2).performClick()
            Host.idle()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun menuAndAppRowOpenTheirScreens() {
        val screen = launch().get()
        val shadow = shadowOf(screen)
        shadow.clickMenuItem(R.id.action_share)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the shared intent, whose text must end with a newline and then the
        // store link.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://play.google.com/store/apps/details?id=jp.gartenia.android.ad_blocker"))

        shadow.clickMenuItem(R.id.action_update)
        assertEquals(app.getString(R.string.u1), shadowOf(latestDialog()).title.toString())
        assertEquals(app.getString(R.string.u2), shadowOf(latestDialog()).message.toString())

        // The Q&A and policy menu items each open a page that shows its text in body_text and
        // finishes when back_img is clicked.
        for ((item, pageClass, text) in listOf(
            Triple(R.id.action_qa, QaActivity::class.java, R.string.qa_text),
            Triple(R.id.action_policy, PrivacyActivityNew::class.java, R.string.privacy_text)
        )) {
            shadow.clickMenuItem(item)
            val opened = shadow.nextStartedActivity
            assertEquals(pageClass.name, opened.component!!.className)
            val page = Robolectric.buildActivity(pageClass, opened).setup().get()
            assertEquals(app.getString(text), page.findViewById<TextView>(R.id.body_text)!!.text.toString())
            page.findViewById<View>(R.id.back_img)!!.performClick()
            assertTrue(page.isFinishing)
        }

        screen.findViewById<View>(R.id.layout_app)!!.performClick()
        assertEquals(AppListActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun proButtonTrialLimitAndClickActionOpenTheStore() {
        val controller = launch()
        val screen = controller.get()
        screen.findViewById<View>(R.id.pro_button)!!.performClick()
        assertEquals(store, shadowOf(screen).nextStartedActivity.dataString)

        // A new intent with trial_limit shows the adb41 dialog. Its positive button opens the
        // store page and closes the dialog.
        controller.pause().newIntent(Intent().putExtra("trial_limit", true)).resume()
        assertEquals(app.getString(R.string.adb41), shadowOf(latestDialog()).title.toString())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(store, shadowOf(screen).nextStartedActivity.dataString)
        assertFalse(latestDialog().isShowing)

        // click_action names another package. The screen opens that package's store page and
        // finishes.
        controller.pause().newIntent(Intent().putExtra("click_action", "com.example.other")).resume()
        assertEquals("market://details?id=com.example.other", shadowOf(screen).nextStartedActivity.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theFirstResumeExplainsThenAsksForVpnConsentAgainAfterARefusal() {
        // A non-null prepare result means consent is still needed. The first resume then explains
        // (adb22) before asking.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val screen = launch().get()
        val explanation = latestDialog()
        assertEquals(app.getString(R.string.adb22), shadowOf(explanation).message.toString())
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals("consent", request.intent.action)

        // Refusing consent must bring up a new explanation dialog, not leave the old one showing.
        shadowOf(screen).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        assertNotSame(explanation, latestDialog())
        assertTrue(latestDialog().isShowing)
        assertEquals(app.getString(R.string.adb22), shadowOf(latestDialog()).message.toString())
    }

    @Test
    fun resumeRestartsAfterAnExceptionEndsBrowsersAndRestartsTheService() {
        // Two apps answer the browse intent: another browser and the app itself. The final check
        // shows which one was passed to killBackgroundProcesses.
        Host.install("com.example.browser", "Browser", browser = true)
        Host.install(app.packageName, "Ad Blocker", launcher = false, browser = true)
        // When exception_check is set at launch, the screen clears it, restarts AdStopService with
        // COMMAND 0 and finishes.
        prefs.edit().putBoolean("exception_check", true).apply()
        val controller = launch()
        assertFalse(prefs.getBoolean("exception_check", true))
        val restart = shadowOf(app).nextStartedService
        assertEquals(AdStopService::class.java.name, restart.component!!.className)
        assertEquals(0, restart.getIntExtra("COMMAND", -1))
        assertTrue(controller.get().isFinishing)
        val activityManager = app.getSystemService(ActivityManager::class.java)

        // Blocking on but the service not running: started again; running: left alone.
        val service = ActivityManager.RunningServiceInfo()
        service.service = ComponentName(app, AdStopService::class.java)
        for (running in listOf(false, true)) {
            // Cleared on each pass so that nextStartedService only sees this launch. With
            // vpn_enabled set, COMMAND 0 is expected when the service is not listed as running,
            // and nothing when it is.
            shadowOf(app).clearStartedServices()
            shadowOf(activityManager).setServices(if (running) listOf(service) else emptyList())
            prefs.edit().putBoolean("vpn_enabled", true).apply()
            launch()
            assertEquals(if (running) null else 0, shadowOf(app).nextStartedService?.getIntExtra("COMMAND", -1))
        }
        // backgroundPackage holds the package last passed to killBackgroundProcesses: the other
        // browser, not the app's own package.
        assertEquals("com.example.browser", shadowOf(activityManager).backgroundPackage)
    }

    @Test
    fun theRatingPromptShowsWhenDueAndNotAfterRating() {
        // Zeroing both times makes the rating prompt due on the first resume.
        prefs.edit().putLong("reviewtime", 0).putLong("rate_time", 0).apply()
        val controller = launch()
        Host.idle()
        val review = controller.get().supportFragmentManager.findFragmentByTag("dialog") as MyRate.CustomDialog_review
        (review.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(prefs.getBoolean("rate_zumi2", false))
        assertEquals(store, shadowOf(controller.get()).nextStartedActivity.dataString)

        // rate_time is due again, but rate_zumi2 is now true, so no prompt may appear.
        prefs.edit().putLong("rate_time", 0).apply()
        controller.pause().resume()
        Host.idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("dialog"))
    }
}
