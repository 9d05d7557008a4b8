// Stand-in for the maker's own rating library, which no registry serves: written from the app's
// call. It asks the user to rate the app; "rate" opens the store page and stores rate_zumi2.
package jp.gartenia.android.my_rate_recommend

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class MyRate {
    /** Arguments: "app_name" for the title, "pref_name" for the prefs file that keeps rate_zumi2. */
    class CustomDialog_review : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val arguments = requireArguments()
            val activity = requireActivity()
            return AlertDialog.Builder(activity)
                .setTitle(arguments.getString("app_name"))
                .setMessage(R.string.mr_message)
                .setPositiveButton(R.string.mr_rate) { _, _ ->
                    activity.getSharedPreferences(arguments.getString("pref_name"), Context.MODE_PRIVATE)
                        .edit().putBoolean("rate_zumi2", true).apply()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
                .setNegativeButton(R.string.mr_later, null)
                .create()
        }
    }
}
