// Stand-in for the maker's own permission library, which no registry serves: written from the
// app's calls. It lists each missing permission with its description and a button that asks for
// it, and starts the activity named by "class_name" once nothing is missing.
package jp.gartenia.android.lib_mypermission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MP_PermissionActivity : Activity() {

    override fun onResume() {
        super.onResume()
        val overlay = intent.getBooleanExtra("overlay", false)
        val notification = intent.getBooleanExtra("notification", false)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(48, 48, 48, 48)
        if (MP_Common.check_need_permission(this, overlay, false, false, false, false, false, false, false, "", false)) {
            addRequest(list, intent.getStringExtra("overlay_desc")) {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
        }
        if (MP_Common.check_need_permission(this, false, false, false, false, false, false, false, false, "", notification)) {
            addRequest(list, intent.getStringExtra("notification_desc")) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
        if (list.childCount == 0) {
            intent.getStringExtra("class_name")?.let { startActivity(Intent().setClassName(this, it)) }
            finish()
            return
        }
        setContentView(list)
    }

    private fun addRequest(list: LinearLayout, description: String?, request: () -> Unit) {
        val text = TextView(this)
        text.text = description
        list.addView(text)
        val button = Button(this)
        button.setText(R.string.mp_allow)
        button.setOnClickListener { request() }
        list.addView(button)
    }
}
