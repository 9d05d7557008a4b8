/*
 * Drives the app's main screen. It shows this month's blocked-request count and estimated traffic,
 * binds the settings rows to the "app" preferences, and starts AdStopService for the on/off
 * button. onCreate seeds missing preferences and binds views. Each onResume passes through several
 * gates in order: a pending store link, a crash-recovery restart, and the permission hand-off.
 * After those it clears last month's counters, rebuilds the screen with layout_set, asks for VPN
 * consent, trims browser background processes, syncs the service, and may show the rating or trial
 * dialogs. The companion object keeps a weak activity reference so that static helpers can recolor
 * the on/off button from outside an instance.
 */
package jp.gartenia.android.ad_blocker

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import jp.gartenia.android.lib_mypermission.MP_Common
import jp.gartenia.android.lib_mypermission.MP_PermissionActivity
import jp.gartenia.android.my_rate_recommend.MyRate

/**
 * Almost every view field below stays null until onCreate binds it, so anything that dereferences
 * them with !! must run after onCreate, as layout_set does when onResume calls it.
 */
class AdsStopActivity : AppCompatActivity() {
    var layout5_2: LinearLayout? = null
    var message_text_2: TextView? = null
    var onoff5_2: SwitchCompat? = null
    var layout2_3: LinearLayout? = null
    var layout3_3: LinearLayout? = null
    var pro1: ImageView? = null
    var pro2: ImageView? = null
    var pro: LinearLayout? = null
    var pro_button: RelativeLayout? = null
    var layout7: LinearLayout? = null
    var message_text_7: TextView? = null
    var onoff7: SwitchCompat? = null
    /**
     * Set only from an intent delivered to onNewIntent; onResume reads it once and resets it to
     * false before showing the trial dialog.
     */
    var trial_limit = false
    /**
     * Also set only from onNewIntent; when non-null, onResume treats it as a package id, opens
     * that package's store page and finishes instead of drawing the screen.
     */
    var click_action: String? = null
    /**
     * Holds the trial-limit dialog so that its button handlers can dismiss it.
     */
    var dialog2: AlertDialog? = null
    /**
     * Holds the VPN explanation dialog; onResume checks isShowing on it so that it does not launch
     * the system consent screen on top of that dialog.
     */
    var dialog: AlertDialog? = null
    /**
     * Opened on the "app" file in onCreate; the nested notification dialog opens the same file, so
     * both see one set of keys.
     */
    private var sharedpreferences: SharedPreferences? = null
    var top_message: LinearLayout? = null
    var fab: FloatingActionButton? = null
    var date_text: TextView? = null
    var block_text: TextView? = null
    var traffic_text: TextView? = null
    var layout1_2: LinearLayout? = null
    var layout_app: LinearLayout? = null
    var notification_text_2: TextView? = null
    /**
     * Registered as a property initializer because a result launcher must be registered before the
     * activity reaches STARTED. If the user declines the system VPN consent, the explanation
     * dialog reappears, and its OK button launches consent again.
     */
    val vpnActivityResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            vpn_setsumei_alert_dialog()
        }
    }

    /**
     * Turns a database count into a human-readable traffic size by scaling it and then stepping up
     * one unit per factor of 1024. For example, 1 becomes 30949, which gives one division and
     * "30.2 KB"; 100 becomes 3094900, which gives two divisions and "3.0 MB"; and 0 stays "0 B".
     */
    fun convertBytesToSuitableUnit(bytes: Double): String {
        val unit = arrayOf("B", "KB", "MB", "GB")
        // each unit of input counts as 30949 bytes
        var size = bytes * 30949
        var unitIndex = 0
        // The cap of three steps keeps unitIndex inside the four-entry array, so very large totals
        // stay in GB (for example "2048.0 GB") instead of overflowing the array.
        while (size >= 1024 && unitIndex < 3) {
            size /= 1024
            unitIndex++
        }
        // Plain bytes print with no decimals; every larger unit prints one decimal place.
        val format = if (unitIndex == 0) {
            "%.0f"
        } else {
            "%.1f"
        }
        // Locale.US forces a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, format, size) + " " + unit[unitIndex]
    }

    /**
     * Returns the current month label, formatted in Japanese for the Japan locale and in English
     * "MMM yyyy" otherwise. The same string is also used as a preference key by the monthly reset
     * in onResume, so changing this format, or the device locale, produces a new key and clears
     * the counters on the next resume.
     */
    fun getCurrentYearMonth(): String {
        val dtf = if (Locale.getDefault() == Locale.JAPAN) {
            DateTimeFormatter.ofPattern("yyyy年M月")
        } else {
            DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)
        }
        // Uses the device's default time zone to decide which month it is.
        val ld = LocalDate.now()
        return ld.format(dtf)
    }

    /**
     * Fills the screen from the database and preferences and attaches every click listener.
     * onResume calls it on each pass, so the listeners are replaced each time and the fab pulse
     * replays on each return to the screen.
     */
    fun layout_set() {
        run {
            try {
                // The same stored total feeds both the block counter and the traffic estimate. If
                // the helper throws, both keep their previous text, but the month label below is
                // still set.
                val myDatabaseHelper = MyDatabaseHelper(this)
                val totalInt3 = myDatabaseHelper.totalInt3
                block_text!!.text = "$totalInt3"
                traffic_text!!.text = convertBytesToSuitableUnit(totalInt3.toDouble())
            } catch (e: Exception) {
                e.stackTrace
            }
            // Runs outside the try block, so the month label updates even when the database read
            // fails.
            date_text!!.text = getCurrentYearMonth()
        }

        // Opens this app's own store listing; an exception, such as having no activity to handle
        // market links, is caught.
        pro_button!!.setOnClickListener {
            try {
                val uri = Uri.parse("market://details?id=jp.gartenia.android.ad_blocker")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //app select
        layout_app!!.setOnClickListener {
            // Opens the per-app selection screen.
            try {
                startActivity(Intent(this, AppListActivity::class.java))
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //notification
        if (sharedpreferences!!.getInt("notifi_pattern", 4) == 1) {
            // A missing notifi_pattern reads as 4 here, although onCreate seeds 1. Values 1 to 4
            // each map to their own label, and any other value leaves the existing text unchanged.
            notification_text_2!!.text = getString(R.string.te16)
        } else if (sharedpreferences!!.getInt("notifi_pattern", 4) == 2) {
            notification_text_2!!.text = getString(R.string.te17)
        } else if (sharedpreferences!!.getInt("notifi_pattern", 4) == 3) {
            notification_text_2!!.text = getString(R.string.te18)
        } else if (sharedpreferences!!.getInt("notifi_pattern", 4) == 4) {
            notification_text_2!!.text = getString(R.string.adb37)
        }
        layout1_2!!.setOnClickListener {
            try {
                val cdf = CustomDialog6_2()
                cdf.show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //message
        if (!sharedpreferences!!.getBoolean("message", true)) {
            // Writes the value just read back to storage, then syncs the switch and status text to
            // it. Off uses te0014 with textColor2, and on uses te0013 with textColor3; the
            // sleep_to_off row below follows the same pairing.
            val editor = sharedpreferences!!.edit()
            editor.putBoolean("message", false)
            editor.apply()
            onoff5_2!!.isChecked = false
            message_text_2!!.text = getString(R.string.te0014)
            message_text_2!!.setTextColor(
                resources.getColor(
                    R.color.textColor2,
                    theme
                )
            )
        } else {
            val editor = sharedpreferences!!.edit()
            editor.putBoolean("message", true)
            editor.apply()
            onoff5_2!!.isChecked = true
            message_text_2!!.text = getString(R.string.te0013)
            message_text_2!!.setTextColor(
                resources.getColor(
                    R.color.textColor3,
                    theme
                )
            )
        }
        // Tapping anywhere on the row flips the stored flag and updates the switch and text to
        // match. The switch itself gets no listener here, so its state is always driven by the
        // preference.
        layout5_2!!.setOnClickListener {
            try {
                if (!sharedpreferences!!.getBoolean("message", true)) {
                    val editor = sharedpreferences!!.edit()
                    editor.putBoolean("message", true)
                    editor.apply()
                    onoff5_2!!.isChecked = true
                    message_text_2!!.text = getString(R.string.te0013)
                    message_text_2!!.setTextColor(
                        resources.getColor(
                            R.color.textColor3,
                            theme
                        )
                    )
                } else {
                    val editor = sharedpreferences!!.edit()
                    editor.putBoolean("message", false)
                    editor.apply()
                    onoff5_2!!.isChecked = false
                    message_text_2!!.text = getString(R.string.te0014)
                    message_text_2!!.setTextColor(
                        resources.getColor(
                            R.color.textColor2,
                            theme
                        )
                    )
                }
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //widget
        layout2_3!!.setOnClickListener {
            // Shows the widget explanation dialog.
            try {
                val cdf = CustomDialog8()
                cdf.show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //widget quick
        layout3_3!!.setOnClickListener {
            // Shows the quick panel explanation dialog.
            try {
                val cdf = CustomDialog9()
                cdf.show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //sleep to off
        if (!sharedpreferences!!.getBoolean("sleep_to_off", true)) {
            // Same pattern as the message row, but for sleep_to_off, which defaults to true if
            // absent and is seeded true by onCreate.
            val editor = sharedpreferences!!.edit()
            editor.putBoolean("sleep_to_off", false)
            editor.apply()
            onoff7!!.isChecked = false
            message_text_7!!.text = getString(R.string.te0014)
            message_text_7!!.setTextColor(
                resources.getColor(
                    R.color.textColor2,
                    theme
                )
            )
        } else {
            val editor = sharedpreferences!!.edit()
            editor.putBoolean("sleep_to_off", true)
            editor.apply()
            onoff7!!.isChecked = true
            message_text_7!!.text = getString(R.string.te0013)
            message_text_7!!.setTextColor(
                resources.getColor(
                    R.color.textColor3,
                    theme
                )
            )
        }
        // Flips sleep_to_off with the same toggle logic as the message row.
        layout7!!.setOnClickListener {
            try {
                if (!sharedpreferences!!.getBoolean("sleep_to_off", true)) {
                    val editor = sharedpreferences!!.edit()
                    editor.putBoolean("sleep_to_off", true)
                    editor.apply()
                    onoff7!!.isChecked = true
                    message_text_7!!.text = getString(R.string.te0013)
                    message_text_7!!.setTextColor(
                        resources.getColor(
                            R.color.textColor3,
                            theme
                        )
                    )
                } else {
                    val editor = sharedpreferences!!.edit()
                    editor.putBoolean("sleep_to_off", false)
                    editor.apply()
                    onoff7!!.isChecked = false
                    message_text_7!!.text = getString(R.string.te0014)
                    message_text_7!!.setTextColor(
                        resources.getColor(
                            R.color.textColor2,
                            theme
                        )
                    )
                }
            } catch (e: Exception) {
                e.stackTrace
            }
        }


        //fab all
        fab!!.setOnClickListener {
            // Sends COMMAND 0 when vpn_enabled is false and COMMAND 1 when it is true. The button
            // does not change its own color here; its color is set only when layout_set runs again
            // or when a companion color helper is called.
            val serviceIntent = Intent(this, AdStopService::class.java)
            if (!sharedpreferences!!.getBoolean("vpn_enabled", false)) {
                serviceIntent.putExtra("COMMAND", 0)
                startService(serviceIntent)
            } else {
                serviceIntent.putExtra("COMMAND", 1)
                startService(serviceIntent)
            }
        }
        //fab color set
        if (!sharedpreferences!!.getBoolean("vpn_enabled", false)) {
            // When vpn_enabled is off, the button and status bar take the "off" colors and the top
            // banner is hidden. The companion's fab_color_change_off and fab_color_change_on apply
            // the same two states.
            fab!!.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color35))
            getActivity()!!.window.statusBarColor = ContextCompat.getColor(this, R.color.themeColor)
            top_message!!.visibility = View.GONE
            top_message!!.setBackgroundColor(ContextCompat.getColor(this, R.color.themeColor))
        } else {
            fab!!.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color25))
            getActivity()!!.window.statusBarColor = ContextCompat.getColor(this, R.color.color25)
            top_message!!.visibility = View.VISIBLE
            top_message!!.setBackgroundColor(ContextCompat.getColor(this, R.color.color25))
        }
        // Both scale animators share one one-second duration, so the fab pulses from 1.0 to 1.5
        // twice in that second.
        val scaleDown = AnimatorSet()
        val fade_scaleX = ObjectAnimator.ofFloat(fab, "scaleX", 1.0f, 1.5f, 1.0f, 1.5f, 1.0f)
        val fade_scaleY = ObjectAnimator.ofFloat(fab, "scaleY", 1.0f, 1.5f, 1.0f, 1.5f, 1.0f)
        scaleDown.play(fade_scaleX).with(fade_scaleY)
        scaleDown.duration = 1000
        // The pulse starts one second after layout_set runs, on a handler tied to the calling
        // thread's looper.
        val handler = Handler()
        handler.postDelayed({ scaleDown.start() }, 1000)
    }

    /**
     * Only forwards to the superclass; VPN consent results arrive through vpnActivityResult
     * instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets up the custom action bar and registers this instance with the companion before anything
     * else uses it, then seeds defaults and binds views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        supportActionBar!!.setCustomView(R.layout.actionbar_layout)
        // Stores the application context rather than the activity, so the companion's color
        // helpers can resolve colors without holding this activity.
        setContext(this)
        setActivity(this)
        // Each default below is written only when its key is missing, so existing user choices
        // survive. All writes go through one editor and one apply.
        sharedpreferences = getSharedPreferences("app", MODE_PRIVATE)
        val editor = sharedpreferences!!.edit()
        if (!sharedpreferences!!.contains("sleep_to_off")) {
            editor.putBoolean("sleep_to_off", true)
        }
        if (!sharedpreferences!!.contains("app_betsu")) {
            editor.putBoolean("app_betsu", false)
        }
        if (!sharedpreferences!!.contains("message")) {
            // A first install therefore starts with the message switch off, even though layout_set
            // would read a missing key as true.
            editor.putBoolean("message", false)
        }
        if (!sharedpreferences!!.contains("notifi_pattern")) {
            // Pattern 1 is the starting notification mode; it is also the only pattern that makes
            // onResume send COMMAND 2 while the VPN is off.
            editor.putInt("notifi_pattern", 1)
        }
        if (!sharedpreferences!!.contains("reviewtime")) {
            // Both timestamps start at first launch, which delays the first rating prompt in
            // onResume by at least 12 hours.
            editor.putLong("reviewtime", System.currentTimeMillis())
        }
        if (!sharedpreferences!!.contains("rate_time")) {
            editor.putLong("rate_time", System.currentTimeMillis())
        }
        editor.apply()
        // Binding views here, before onResume calls layout_set, is what makes the !! dereferences
        // there succeed.
        top_message = findViewById(R.id.top_message)
        fab = findViewById(R.id.fab)
        date_text = findViewById(R.id.date_text)
        block_text = findViewById(R.id.block_text)
        traffic_text = findViewById(R.id.traffic_text)
        layout1_2 = findViewById(R.id.layout1_2)
        layout_app = findViewById(R.id.layout_app)
        notification_text_2 = findViewById(R.id.notification_text_2)
        layout5_2 = findViewById(R.id.layout5_2)
        message_text_2 = findViewById(R.id.message_text_2)
        onoff5_2 = findViewById(R.id.onoff5_2)
        layout2_3 = findViewById(R.id.layout2_3)
        layout3_3 = findViewById(R.id.layout3_3)
        layout7 = findViewById(R.id.layout7)
        message_text_7 = findViewById(R.id.message_text_7)
        onoff7 = findViewById(R.id.onoff7)
        pro1 = findViewById(R.id.pro1)
        pro2 = findViewById(R.id.pro2)
        pro = findViewById(R.id.pro)
        pro_button = findViewById(R.id.pro_button)
        // The three pro views are always made visible; no code path in this class hides them.
        pro1!!.visibility = View.VISIBLE
        pro2!!.visibility = View.VISIBLE
        pro!!.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true shows the menu inflated from menu_main.
        return true
    }

    /**
     * Only intents delivered to an already running instance are read here; the intent that first
     * launches the activity is not inspected for these extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        try {
            // A missing extra yields false; a null intent throws at !!, is caught, and leaves the
            // old value.
            trial_limit = intent!!.getBooleanExtra("trial_limit", false)
        } catch (e: Exception) {
            e.stackTrace
        }
        try {
            // A missing extra yields null, which onResume reads as no pending store link.
            click_action = intent!!.getStringExtra("click_action")
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    /**
     * Each handled item returns true to consume the selection; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_qa -> {
                try {
                    val intent = Intent(this, QaActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                    e.stackTrace
                }
                return true
            }
            R.id.action_policy -> {
                val intent = Intent(this, PrivacyActivityNew::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                return true
            }
            R.id.action_share -> {
                try {
                    // Shares the app name followed by its store URL, built from the runtime
                    // package name, through a system chooser.
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(
                        Intent.EXTRA_TEXT, resources.getText(R.string.app).toString()
                                + "\nhttps://play.google.com/store/apps/details?id=" + packageName
                    )
                    intent.type = "text/plain"
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(
                        Intent.createChooser(
                            intent,
                            resources.getText(R.string.te300)
                        )
                    )
                } catch (e: Exception) {
                    e.stackTrace
                }
                return true
            }
            // Shows a simple information dialog whose only button closes it.
            R.id.action_update -> {
                val builder = AlertDialog.Builder(this, R.style.MyDialogStyle)
                builder.setTitle(getString(R.string.u1))
                builder.setMessage(getString(R.string.u2))
                builder.setPositiveButton(
                    "OK"
                ) { dialog1, which -> dialog1.dismiss() }
                val dialog = builder.create()
                dialog.show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The branches run in priority order, and each of the first three ends in finish, so only the
     * last branch draws the screen.
     */
    override fun onResume() {
        super.onResume()
        // click_action is never cleared here; the activity finishes right after opening the store
        // page.
        if (click_action != null) {
            try {
                val uri = Uri.parse("market://details?id=$click_action")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.stackTrace
            }
        } else {

            // A true exception_check flag is cleared first, so this restart happens only once per
            // flag set. The service then gets COMMAND 0 and the screen closes without drawing.
            if (sharedpreferences!!.getBoolean("exception_check", false)) {
                val editor = sharedpreferences!!.edit()
                editor.putBoolean("exception_check", false)
                editor.apply()
                val serviceIntent = Intent(this, AdStopService::class.java)
                serviceIntent.putExtra("COMMAND", 0)
                startService(serviceIntent)
                finish()
                return
            }

            // 権限がない場合、許可申請ページへ移動させる
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MP_Common.check_need_permission(
                    this,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    "",
                    true
                )
            ) {
                // On API 33 or higher, a true result from the permission check sends the user to
                // MP_PermissionActivity with extras for both overlay and notification, plus this
                // class's name. This activity then finishes.
                val intent = Intent(this, MP_PermissionActivity::class.java)
                intent.putExtra("overlay", true)
                intent.putExtra("overlay_desc", getString(R.string.adb36))
                intent.putExtra("notification", true)
                intent.putExtra("notification_desc", getString(R.string.mp_setsumei_notification))
                intent.putExtra("class_name", "jp.gartenia.android.ad_blocker.AdsStopActivity")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            } else if (MP_Common.check_need_permission(
                    this,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    "",
                    false
                )
            ) {
                // Below API 33, or when the first check passes, a true result from this second
                // check requests only the overlay permission.
                val intent = Intent(this, MP_PermissionActivity::class.java)
                intent.putExtra("overlay", true)
                intent.putExtra("overlay_desc", getString(R.string.adb36))
                intent.putExtra("class_name", "jp.gartenia.android.ad_blocker.AdsStopActivity")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            } else {

                //月ごとに集計データは消えるようにする
                if (!sharedpreferences!!.getBoolean(getCurrentYearMonth(), false)) {
                    // The current month string acts as a one-time flag, so the first resume in
                    // each new month marks it and wipes the database. Earlier months' keys are
                    // left in preferences.
                    val editor = sharedpreferences!!.edit()
                    editor.putBoolean(getCurrentYearMonth(), true)
                    editor.apply()
                    try {
                        val myDatabaseHelper = MyDatabaseHelper(applicationContext)
                        myDatabaseHelper.clearData()
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }


                //上記以外の処理
                layout_set()
                // On the first pass the explanation dialog is shown before any system VPN prompt,
                // and the flag makes that happen only once. Later passes go straight to
                // VpnService.prepare.
                if (!sharedpreferences!!.getBoolean("vpn_permission_disc", false)) {
                    val editor = sharedpreferences!!.edit()
                    editor.putBoolean("vpn_permission_disc", true)
                    editor.apply()
                    vpn_setsumei_alert_dialog()
                } else {
                    // VPN許可ダイアログが表示されていないか確認
                    var vpnDialogShowing = false
                    // prepare returns null when consent has already been granted; only a non-null
                    // intent launches the system consent screen.
                    try {
                        if (dialog != null && dialog!!.isShowing) {
                            vpnDialogShowing = true
                        }
                        if (!vpnDialogShowing) {
                            val vpnIntent = VpnService.prepare(this)
                            if (vpnIntent != null) {
                                vpnActivityResult.launch(vpnIntent)
                            }
                        }
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }


                //ブラウザアプリのバックグラウンドプロセスを終了する
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                // Resolves every activity that can open a browsable http link and asks the system
                // to kill each one's background processes, skipping this app's own package.
                // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                val resolveInfoList =
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                // Entries whose package name is null are skipped.
                val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (info in resolveInfoList) {
                    if (info.activityInfo.packageName != null) {
                        if (!info.activityInfo.packageName.equals(packageName)) {
                            manager.killBackgroundProcesses(info.activityInfo.packageName)
                        }
                    }
                }

                //通知切り替え
                if (sharedpreferences!!.getBoolean("vpn_enabled", false)) {
                    // With the VPN on, the service is started with COMMAND 0 only if
                    // Common.isServiceRunning does not find it by this name, so repeated resumes
                    // do not restart a running service.
                    if (!Common.isServiceRunning(this, "AdStopService")) {
                        val serviceIntent = Intent(this, AdStopService::class.java)
                        serviceIntent.putExtra("COMMAND", 0)
                        startService(serviceIntent)
                    }
                } else {
                    // With the VPN off, only notification pattern 1 sends COMMAND 2; every other
                    // pattern sends nothing.
                    if (sharedpreferences!!.getInt("notifi_pattern", 4) == 1) {
                        val serviceIntent = Intent(this, AdStopService::class.java)
                        serviceIntent.putExtra("COMMAND", 2)
                        startService(serviceIntent)
                    }
                }
                // The nested ifs all have to pass. Fewer than two prompts may have been shown,
                // reviewtime must be more than 10000 ms in the past, rate_zumi2 must not be set,
                // and the last prompt must be more than 43200000 ms (12 hours) ago. At most two
                // prompts appear, at least 12 hours apart.
                if (sharedpreferences!!.getInt("rate_request_count3", 0) < 2) if (sharedpreferences!!.getLong(
                        "reviewtime",
                        0
                    ) < System.currentTimeMillis() - 10000
                ) if (!sharedpreferences!!.getBoolean("rate_zumi2", false)) if (sharedpreferences!!.getLong(
                        "rate_time",
                        0
                    ) < System.currentTimeMillis() - 43200000
                ) {
                    // The count and timestamp are saved before the dialog is shown, so a failure
                    // while showing it still counts as a prompt.
                    val editor = sharedpreferences!!.edit()
                    editor.putInt(
                        "rate_request_count3",
                        sharedpreferences!!.getInt("rate_request_count3", 0) + 1
                    )
                    editor.putLong("rate_time", System.currentTimeMillis())
                    editor.apply()
                    try {
                        // The library dialog receives the app name and the "app" preference file
                        // name as arguments.
                        val dialog_review = MyRate.CustomDialog_review()
                        val bundle = Bundle()
                        bundle.putString("app_name", getString(R.string.app))
                        bundle.putString("pref_name", "app")
                        dialog_review.arguments = bundle
                        dialog_review.show(
                            supportFragmentManager,
                            "dialog"
                        )
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }
                // The flag is reset before the dialog is shown so that a later resume does not
                // show it again.
                if (trial_limit) {
                    trial_limit = false
                    trial_limit_dialog()
                }
            }
        }
    }

    /**
     * Builds and shows the trial-limit dialog. Both buttons dismiss it, and the positive one first
     * opens this app's store listing.
     */
    fun trial_limit_dialog() {
        val builder1 = AlertDialog.Builder(this, R.style.MyDialogStyle)
        builder1.setTitle(getString(R.string.adb41))
        builder1.setMessage(getString(R.string.adb39))
        builder1.setNegativeButton(
            getString(R.string.te604)
        ) { dialog, which -> dialog2!!.dismiss() }
        // Store errors are caught, so the dialog is dismissed even if the store link cannot open.
        builder1.setPositiveButton(
            getString(R.string.adb40)
        ) { dialog, which ->
            try {
                val uri = Uri.parse("market://details?id=jp.gartenia.android.ad_blocker")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.stackTrace
            }
            dialog2!!.dismiss()
        }
        // Storing the dialog in dialog2 lets the button lambdas dismiss it.
        dialog2 = builder1.create()
        dialog2!!.show()
    }

    /**
     * Shows the VPN explanation and keeps it in dialog so that onResume can tell whether it is
     * still on screen.
     */
    fun vpn_setsumei_alert_dialog() {
        val builder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        builder.setMessage(getString(R.string.adb22))
        // Not cancelable, so the user can leave it only through OK, which leads to the consent
        // screen unless consent is already granted.
        builder.setCancelable(false)
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
            val vpnIntent = VpnService.prepare(this)
            if (vpnIntent != null) {
                vpnActivityResult.launch(vpnIntent)
            }
        }
        // A new dialog replaces the reference each time, so only the latest instance is tracked.
        dialog = builder.create()
        dialog!!.show()
    }

    /**
     * Notification mode picker. Its three rows write notifi_pattern values 1, 4 and 3, update the
     * host activity's label and start NotifiService. The fourth row closes the picker without a
     * change.
     */
    class CustomDialog6_2 : DialogFragment() {
        var dialog6_2: Dialog? = null
        private var prefs: SharedPreferences? = null
        var select1: LinearLayout? = null
        var select1_2: LinearLayout? = null
        var select3: LinearLayout? = null
        var select1_img: RadioButton? = null
        var select1_2_img: RadioButton? = null
        var select3_img: RadioButton? = null
        var select4: LinearLayout? = null
        /**
         * Builds a borderless dialog with a transparent background around the custom layout. Views
         * are bound before the listeners that use them.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Opens the same "app" file as the activity, so choices made here are what layout_set
            // and onResume read.
            prefs = requireActivity().getSharedPreferences("app", Context.MODE_PRIVATE)
            dialog6_2 = Dialog(requireActivity())
            dialog6_2!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog6_2!!.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
            dialog6_2!!.setContentView(R.layout.dialog_notifi_select_new)
            dialog6_2!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Looks up the label in the host activity's layout, so a choice updates the main
            // screen right away without waiting for layout_set.
            val tv = requireActivity().findViewById<TextView>(R.id.notification_text_2)
            select1 = dialog6_2!!.findViewById(R.id.select1)
            select1_2 = dialog6_2!!.findViewById(R.id.select1_2)
            select3 = dialog6_2!!.findViewById(R.id.select3)
            select1_img = dialog6_2!!.findViewById(R.id.select1_img)
            select1_2_img = dialog6_2!!.findViewById(R.id.select1_2_img)
            select3_img = dialog6_2!!.findViewById(R.id.select3_img)
            select4 = dialog6_2!!.findViewById(R.id.select4)
            // A missing key reads as 3 here. Stored value 2 matches none of the three checks, so
            // no radio button is set for it.
            if (prefs!!.getInt("notifi_pattern", 3) == 1) {
                select1_img!!.isChecked = true
                select1_2_img!!.isChecked = false
                select3_img!!.isChecked = false
            }
            if (prefs!!.getInt("notifi_pattern", 3) == 3) {
                select3_img!!.isChecked = true
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = false
            }
            if (prefs!!.getInt("notifi_pattern", 3) == 4) {
                select3_img!!.isChecked = false
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = true
            }
            // The label set for each choice matches the mapping in layout_set: 1 uses te16, 4 uses
            // adb37 and 3 uses te18.
            select1!!.setOnClickListener {
                val editor = prefs!!.edit()
                editor.putInt("notifi_pattern", 1)
                editor.apply()
                select1_img!!.isChecked = true
                select1_2_img!!.isChecked = false
                select3_img!!.isChecked = false
                tv.text = getString(R.string.te16)
                try {
                    // The service is restarted after each choice so that it can pick up the new
                    // pattern. Start failures are caught, and the dialog closes either way.
                    val serviceIntent = Intent(
                        requireActivity().applicationContext,
                        NotifiService::class.java
                    )
                    requireActivity().startService(serviceIntent)
                } catch (e: Exception) {
                    e.stackTrace
                }
                dismiss()
            }
            select1_2!!.setOnClickListener {
                val editor = prefs!!.edit()
                editor.putInt("notifi_pattern", 4)
                editor.apply()
                select3_img!!.isChecked = false
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = true
                tv.text = getString(R.string.adb37)
                try {
                    val serviceIntent = Intent(
                        requireActivity().applicationContext,
                        NotifiService::class.java
                    )
                    requireActivity().startService(serviceIntent)
                } catch (e: Exception) {
                    e.stackTrace
                }
                dismiss()
            }
            select3!!.setOnClickListener {
                val editor = prefs!!.edit()
                editor.putInt("notifi_pattern", 3)
                editor.apply()
                select3_img!!.isChecked = true
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = false
                tv.text = getString(R.string.te18)
                try {
                    val serviceIntent = Intent(
                        requireActivity().applicationContext,
                        NotifiService::class.java
                    )
                    requireActivity().startService(serviceIntent)
                } catch (e: Exception) {
                    e.stackTrace
                }
                dismiss()
            }
            // Closes without writing anything.
            select4!!.setOnClickListener { dismiss() }
            return dialog6_2!!
        }
    }

    /**
     * Shows the widget explanation layout; its one button closes it.
     */
    class CustomDialog8 : DialogFragment() {
        var dialog_button2: LinearLayout? = null
        /**
         * Uses the same borderless, transparent-window setup as the notification picker.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog8 = Dialog(requireActivity())
            dialog8.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog8.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
            dialog8.setContentView(R.layout.dialog_widget_setsumei)
            dialog8.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog_button2 = dialog8.findViewById(R.id.dialog_button2)
            dialog_button2!!.setOnClickListener { dismiss() }
            return dialog8
        }
    }

    /**
     * Shows the quick panel explanation, with the adb12 string inserted into the adb11 message.
     */
    class CustomDialog9 : DialogFragment() {
        var dialog_button2: LinearLayout? = null
        var text: TextView? = null
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog9 = Dialog(requireActivity())
            dialog9.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog9.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
            dialog9.setContentView(R.layout.dialog_quick_panel_setsumei)
            dialog9.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog_button2 = dialog9.findViewById(R.id.dialog_button2)
            text = dialog9.findViewById(R.id.text)
            val widget_name = getString(R.string.adb12)
            // The adb11 string is used as a format whose argument is the adb12 text.
            text!!.text = getString(R.string.adb11, widget_name)
            dialog_button2!!.setOnClickListener { dismiss() }
            return dialog9
        }
    }

    /**
     * Static helpers that reach the current screen without an instance reference. setContext and
     * setActivity must run first, which onCreate does.
     */
    companion object {
        /**
         * A weak reference lets a finished activity be garbage collected. getActivity then returns
         * null, and the helpers' !! throws inside their try blocks.
         */
        private var activityRef: WeakReference<Activity>? = null

        /**
         * Returns the last registered activity, or null once it has been collected or if none was
         * set.
         */
        fun getActivity(): Activity? = activityRef?.get()

        fun setActivity(activity: Activity) {
            activityRef = WeakReference(activity)
        }

        /**
         * lateinit with no initial value: calling either color helper before setContext throws
         * inside its try block, and nothing is changed.
         */
        private lateinit var appContext: Context
        fun setContext(context: Context) {
            appContext = context.applicationContext
        }

        /**
         * Applies the "off" look to the registered activity: button tint color35, status bar
         * themeColor and the top banner hidden. If the activity has no fab view, only the tint
         * step is skipped.
         */
        fun fab_color_change_off() {
            try {
                // The null check on the fab covers an activity whose layout has no fab.
                if (getActivity()!!.findViewById<View>(R.id.fab) != null) {
                    (getActivity()!!.findViewById<View>(R.id.fab) as FloatingActionButton).backgroundTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(appContext, R.color.color35))
                }
                val window = getActivity()!!.window
                window.statusBarColor = ContextCompat.getColor(appContext, R.color.themeColor)
                val layout =
                    getActivity()!!.findViewById<LinearLayout>(R.id.top_message)
                layout.visibility = View.GONE
                layout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.themeColor))
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        /**
         * Applies the "on" look: color25 for the button tint, the status bar and the banner
         * background, with the banner shown.
         */
        fun fab_color_change_on() {
            try {
                if (getActivity()!!.findViewById<View?>(R.id.fab) != null) {
                    (getActivity()!!.findViewById<View?>(R.id.fab) as FloatingActionButton).backgroundTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(appContext, R.color.color25))
                }
                // Reads the color through the activity's resources rather than appContext, using
                // the resources' own theme-less lookup.
                val color = getActivity()!!.resources.getColor(R.color.color25)
                getActivity()!!.window.statusBarColor = color
                val layout =
                    getActivity()!!.findViewById<LinearLayout>(R.id.top_message)
                layout.visibility = View.VISIBLE
                layout.setBackgroundColor(color)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        //static
        @JvmField
        val static_fab = R.id.fab

        @JvmField
        val static_notification_text_2 = R.id.notification_text_2

        /**
         * Id of the banner that both color helpers show or hide.
         */
        @JvmField
        val static_top_message = R.id.top_message
    }
}
