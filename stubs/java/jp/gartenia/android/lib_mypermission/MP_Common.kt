// Stand-in for the maker's own permission library, which no registry serves: written from the
// app's calls, it does the real checks for the two permissions the app asks for.
package jp.gartenia.android.lib_mypermission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object MP_Common {
    /**
     * True when a requested permission is missing: the overlay permission when overlay is asked
     * for, POST_NOTIFICATIONS (SDK 33 and later) when notification is. The other flags and the
     * text are taken and unused.
     */
    fun check_need_permission(
        context: Context,
        overlay: Boolean,
        other1: Boolean,
        other2: Boolean,
        other3: Boolean,
        other4: Boolean,
        other5: Boolean,
        other6: Boolean,
        other7: Boolean,
        otherText: String,
        notification: Boolean
    ): Boolean {
        if (overlay && !Settings.canDrawOverlays(context)) return true
        return notification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    }
}
