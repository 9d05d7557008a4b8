/*
 * Tests the app selection screen under Robolectric, using three installed packages plus the test
 * app itself. The screen builds its rows on a loader thread and then attaches an adapter on the
 * main thread, so the loaded helper polls until a new adapter appears. Each row's checkbox,
 * select-all, pull-to-refresh and a tap during a reload are checked against the stored per-package
 * booleans and the "selected_app" count.
 */
package jp.gartenia.android.ad_blocker

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import jp.gartenia.android.ad_blocker.Host.prefs

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {

    @Before
    fun setUp() {
        Host.install("com.example.alpha", "Alpha")
        Host.install("com.example.browser", "Browser", browser = true)
        Host.install("com.example.zeta", "Zeta")
    }

    /** Waits for the loader thread to hand a list other than the previous one to the main thread. */
    private fun loaded(activity: AppListActivity, previous: Any? = null): List<CustomCheckData2> {
        // Tries up to 500 times, 10 ms apart (about 5 s), idling the main thread each time so the
        // posted adapter gets attached.
        for (i in 0 until 500) {
            Host.idle()
            if (activity.listView.adapter.let { it != null && it !== previous }) break
            Thread.sleep(10)
        }
        // appData is returned even after a timeout; the caller's assertions then fail.
        return activity.appData
    }

    @Test
    fun appsAreListedWithBrowsersCheckedOnTopAndRowsToggle() {
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val rows = loaded(activity)
        // Checked rows come first, then the rest by name; "Ad Blocker" is the test app's own
        // entry.
        assertEquals(listOf("Browser", "Ad Blocker", "Alpha", "Zeta"), rows.map { it.text })
        assertEquals(listOf(true, false, false, false), rows.map { it.mute })
        // "selected_app" counts checked rows: only Browser at this point.
        assertEquals(1, prefs.getInt("selected_app", -1))

        // Position 2 is Alpha; each click of its check flips its stored value and moves the count
        // by one.
        val row = activity.adapter.getView(2, null, activity.listView)
        row.findViewById<View>(R.id.set)!!.performClick()
        assertTrue(prefs.getBoolean("com.example.alpha", false))
        assertTrue(activity.appData[2].mute)
        assertEquals(2, prefs.getInt("selected_app", -1))
        row.findViewById<View>(R.id.set)!!.performClick()
        assertFalse(prefs.getBoolean("com.example.alpha", true))
        assertEquals(1, prefs.getInt("selected_app", -1))
    }

    @Test
    fun selectAllChecksThenClearsEveryApp() {
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        loaded(activity)
        val all = listOf("com.example.alpha", "com.example.browser", "com.example.zeta", Host.app.packageName)
        for (checked in listOf(true, false)) {
            // Each click toggles select-all, which writes all four packages and sets the count to
            // 4 or 0.
            activity.ikkatu_layout.performClick()
            assertEquals(checked, activity.ikkatu_check.isChecked)
            assertEquals(all.map { checked }, all.map { prefs.getBoolean(it, !checked) })
            assertEquals(if (checked) 4 else 0, prefs.getInt("selected_app", -1))
            assertEquals(listOf("Browser", "Ad Blocker", "Alpha", "Zeta"), activity.appData.map { it.text })
        }
    }

    @Test
    fun aRowTappedWhileTheListReloadsTogglesThatAppOnly() {
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        loaded(activity)
        // Checks Zeta (position 3), so Browser and Zeta are selected when the reload starts.
        activity.adapter.getView(3, null, activity.listView).findViewById<View>(R.id.set)!!.performClick()
        val previous = activity.listView.adapter
        activity.refreshApps()
        // The loader has counted Browser and Zeta, so its new list is built but not yet attached.
        for (i in 0 until 500) if (activity.selected_app == 2) break else Thread.sleep(10)
        Thread.sleep(100)
        (previous as AppListActivity.CustomCheckAdapter3).getView(2, null, activity.listView).findViewById<View>(R.id.set)!!.performClick()
        assertTrue(prefs.getBoolean("com.example.alpha", false))
        val rows = loaded(activity, previous).filter { it.text != "Alpha" }
        // The tap must change Alpha alone; every other row keeps its state in the reloaded list.
        assertEquals(listOf("Zeta" to true, "Browser" to true, "Ad Blocker" to false), rows.map { it.text to it.mute })
    }

    @Test
    fun pullToRefreshReloadsAndBackCloses() {
        val controller = Robolectric.buildActivity(AppListActivity::class.java).setup()
        val activity = controller.get()
        loaded(activity)
        val previous = activity.listView.adapter
        Host.install("com.example.new", "New")
        // Reads SwipeRefreshLayout's private listener by reflection so a refresh can be fired the
        // way a pull would fire it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(activity.pullToRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The newly installed unchecked app appears in name order among the unchecked rows.
        assertEquals(listOf("Browser", "Ad Blocker", "Alpha", "New", "Zeta"), loaded(activity, previous).map { it.text })
        assertFalse(activity.pullToRefresh.isRefreshing)

        activity.back_button.performClick()
        // Processes the finish that the back button requested.
        Host.idle()
        assertTrue(activity.isFinishing)
    }
}
