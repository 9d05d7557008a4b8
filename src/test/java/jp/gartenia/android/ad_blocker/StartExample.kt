package jp.gartenia.android.ad_blocker

import android.Manifest
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The README's start example, not a test: launches the launcher activity as the host would and
 * prints what the main screen shows. Run with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // What the user grants on the host first.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(AdsStopActivity::class.java, launch).setup().get()
        val rows = screen.findViewById<TextView>(R.id.date_text)!!.parent as ViewGroup
        for (i in 0 until rows.childCount) println(texts(rows.getChildAt(i)).filter { it.isNotEmpty() }.joinToString(" | "))
    }

    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
