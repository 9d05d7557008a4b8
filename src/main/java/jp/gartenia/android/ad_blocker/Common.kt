package jp.gartenia.android.ad_blocker

import android.app.ActivityManager
import android.content.Context

object Common {
    /** True when a running service's class name ends with the given name. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, name: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className.endsWith(name) }
    }
}
