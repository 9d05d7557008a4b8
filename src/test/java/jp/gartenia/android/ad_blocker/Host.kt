/*
 * Sets up the Robolectric host for the app's tests: the application and its "app" prefs file,
 * overlay and notification grants, fake installed packages, and draining of the main looper. Tests
 * call grant() before launching screens and install() before any code that asks the package
 * manager for launcher or browser apps. They call idle() after clicks whose dialogs or results are
 * posted to the main looper.
 */
package jp.gartenia.android.ad_blocker

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The host's side of the tests: what the user grants, the apps installed, the main looper. */
object Host {
    /**
     * A getter, so each access reads the current test's application instead of one captured when
     * the object was first loaded.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun grant() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Registers pkg with the shadow package manager, except for the app's own package, which
     * Robolectric already knows. It then adds a resolve entry with the label and an activity named
     * "$pkg.Main". By default that entry matches the launcher intent; with browser = true it also
     * matches BROWSE.
     */
    fun install(pkg: String, label: String, launcher: Boolean = true, browser: Boolean = false) {
        val appInfo = ApplicationInfo()
        appInfo.packageName = pkg
        val packageInfo = PackageInfo()
        packageInfo.packageName = pkg
        packageInfo.applicationInfo = appInfo
        if (pkg != app.packageName) shadowOf(app.packageManager).installPackage(packageInfo)
        val info = ResolveInfo()
        info.nonLocalizedLabel = label
        info.activityInfo = ActivityInfo()
        info.activityInfo.packageName = pkg
        info.activityInfo.name = "$pkg.Main"
        info.activityInfo.applicationInfo = appInfo
        val pm = shadowOf(app.packageManager)
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        if (browser) pm.addResolveInfoForIntent(BROWSE, info)
    }

    /**
     * Built fresh on each access, so no caller can change a shared instance. Lookups match this
     * action, the browsable category and the "http" scheme.
     */
    val BROWSE: Intent get() = Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * Runs every task posted to the main looper up to now.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
