/*
 * Shows the launcher apps as a checklist and stores each app's choice in the "app"
 * SharedPreferences, keyed by package name, with the count of chosen apps under "selected_app" and
 * the bulk switch under "ikkatu_check". Each load runs on a one-thread executor. It marks browser
 * apps as chosen when they have no entry yet, sorts the launcher apps by label and builds
 * CustomCheckData2 rows with chosen apps placed first. It then posts to the main thread to attach
 * the adapter and the bulk-toggle listener. onCreate does the first load, and pull-to-refresh
 * reruns it through refreshApps. The worker, the row clicks and the bulk toggle all share the
 * fields appData, adapter, selected_app and icon.
 */
package jp.gartenia.android.ad_blocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// アプリの選択画面
public class AppListActivity extends AppCompatActivity {
    /**
     * Opened in onCreate before any load starts, so the worker threads can read it; the adapter
     * opens the same "app" file on its own.
     */
    public SharedPreferences prefs = null;
    public ImageButton back_button;
    /**
     * Rows in display order. The adapter is built on this same list object, so the row click and
     * the bulk toggle change it in place and then redraw the list.
     */
    public List<CustomCheckData2> appData = null;
    public CustomCheckAdapter3 adapter = null;
    public ListView listView = null;
    /**
     * Scratch slot for the icon of the row being built or rebuilt, written by the load loops and
     * the bulk toggle; each finished row keeps its own reference.
     */
    public Drawable icon = null;
    public LinearLayout ikkatu_layout = null;
    /**
     * Mirrors the stored "ikkatu_check" value; it is set from preferences after each load and
     * flipped on each tap of the bulk row.
     */
    public CheckBox ikkatu_check = null;
    public boolean ikkatu_flag = false;
    /**
     * Count of chosen apps, rebuilt from zero by each load and each bulk toggle and then saved as
     * "selected_app"; row clicks change only the stored count, not this field.
     */
    public int selected_app = 0;

    public List<ResolveInfo> launcherApps;
    public SwipeRefreshLayout pullToRefresh;

    /**
     * Binds CustomCheckData2 rows to custom_layout2 and turns a tap on a row into a flip of that
     * app's stored choice.
     */
    public class CustomCheckAdapter3 extends ArrayAdapter<CustomCheckData2> {
        public LayoutInflater inflater = null;
        public Context context;
        public SharedPreferences prefs;

        public CustomCheckAdapter3(Context context, List<CustomCheckData2> objects) {
            super(context, 0, objects);
            this.context = context;
            // Same preferences file as the activity's prefs, so row clicks and loads read and
            // write the same keys.
            prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);

            try {
                inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }

        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {

            ViewHolder holder = null;

                // A new row is inflated once and its child views are cached in a ViewHolder tag; a
                // recycled row reuses the cached views instead of looking them up again.
                if (convertView == null) {

                    // Viewを取得する項目たちです
                    convertView = inflater.inflate(R.layout.custom_layout2, parent, false);
                    holder = new ViewHolder();
                    holder.layout = convertView.findViewById(R.id.set);
                    holder.icon = convertView.findViewById(R.id.image);
                    holder.text = convertView.findViewById(R.id.text10);
                    holder.chkBox = convertView.findViewById(R.id.image_mute);

                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final CustomCheckData2 item = getItem(position);

                if (item != null) {

                    try {
                        holder.icon.setImageDrawable(item.img);
                        holder.text.setText(item.text);
                        holder.chkBox.setChecked(item.mute);

                        // The listener is replaced on every bind, so a recycled row always acts on
                        // its current position and item, not the one it showed before.
                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                SharedPreferences.Editor editor = prefs.edit();

                                // The branch follows the state the row currently shows. Unchecked
                                // becomes chosen, with the count plus one and the package set to
                                // true. Checked becomes unchosen, with the count minus one and the
                                // package set to false. Example: with a stored count of 3, tapping
                                // an unchecked row stores 4.
                                if (!item.mute) {
                                    // 1つ増やす
                                    // チェックしたので1つ増えます
                                    editor.putInt("selected_app", prefs.getInt("selected_app", 0) + 1);
                                    editor.apply();

                                    // 選んだアプリに追加
                                    SharedPreferences.Editor editor2 = prefs.edit();
                                    editor2.putBoolean(item.package_name, true);
                                    editor2.apply();
                                } else {
                                    // 1つ減らす
                                    // チェック外したので1つ減ります
                                    editor.putInt("selected_app", prefs.getInt("selected_app", 0) - 1);
                                    editor.apply();

                                    // 選んだアプリからの項目を削除
                                    SharedPreferences.Editor editor2 = prefs.edit();
                                    editor2.putBoolean(item.package_name, false);
                                    editor2.apply();
                                }

                                // mute_kirikae is called on the list entry at the same position,
                                // which is then stored back. notifyDataSetChanged rebinds the
                                // visible rows so the checkbox reflects the entry's new mute
                                // value.
                                CustomCheckData2 data_kirikae = appData.get(position);
                                data_kirikae.mute_kirikae();
                                appData.set(position, data_kirikae);

                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            return convertView;
        }


        /**
         * Cached child views of one row, kept as the row view's tag.
         */
        public class ViewHolder {
            public CheckBox chkBox;
            public ImageView icon;
            public TextView  text;
            public RelativeLayout layout;
        }

    }

    /**
     * Reloads the list on pull-to-refresh. The bulk row stays disabled until the new adapter is
     * attached, so a bulk toggle cannot run against a half-built list, and the count restarts from
     * zero.
     */
    public final void refreshApps() {
        ikkatu_layout.setEnabled(false);
        selected_app = 0;
        // ここにリフレッシュの処理を記述
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Created on the calling thread, the main thread when the refresh listener fires, so
        // handler.post runs the result step back on the main thread.
        Handler handler = new Handler();
        executor.execute(new Runnable() {
            public void run() {
                // The rows still attached read appData, so the new list is built apart from it and
                // swapped in on the main thread.
                final List<CustomCheckData2> newData = new ArrayList<>();

                // ウェブブラウザ系のアプリは未設定なら選択済みにする
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

                PackageManager pm = getPackageManager();

                // An activity that opens a plain http link counts as a browser; MATCH_ALL lists
                // every such activity, not only the default handler.
                List<ResolveInfo> browserApps = pm.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);

                for(ResolveInfo info : browserApps) {

                    String packageName = info.activityInfo.packageName;
                    if(packageName != null) {
                        // contains keeps any explicit choice untouched, including false, so only
                        // browsers never seen before are set to chosen.
                        if (!prefs.contains(packageName)) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(packageName, true);
                            editor.apply();
                        }
                    }
                }

                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Every activity shown in the launcher, one ResolveInfo each.
                launcherApps = pm.queryIntentActivities(mainIntent, 0);

                // アプリ一覧を名前順で並び替え
                try {
                    // If sorting throws, the apps keep the order the package manager returned.
                    Collections.sort(launcherApps, new ResolveInfo.DisplayNameComparator(pm));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                if (launcherApps != null) {

                    for (ResolveInfo info : launcherApps) {

                        try {
                            String packageName = info.activityInfo.packageName;

                            try {
                                icon = null;
                                icon = info.loadIcon(pm);

                                // An app with no entry yet gets an explicit false, so later loads
                                // treat it as seen and unchosen rather than new.
                                if (!prefs.contains(packageName)) {

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(packageName, false);
                                    editor.apply();

                                    // A styled label is listed by its plain text.
                                    newData.add(new CustomCheckData2(icon, info.loadLabel(pm).toString(), false, packageName));
                                } else { // 既にアプリ設定がある場合
                                    if (!prefs.getBoolean(packageName, false)) {
                                        newData.add(new CustomCheckData2(icon, info.loadLabel(pm).toString(), false, packageName));
                                    } else {
                                        // Chosen apps are inserted at index 0 one at a time, so
                                        // they end up on top in reverse label order. For sorted
                                        // apps A, B, C with A and C chosen, the list becomes C, A,
                                        // B.
                                        selected_app++;
                                        // チェック済みはリストの一番上に表示
                                        newData.add(0, new CustomCheckData2(icon, info.loadLabel(pm).toString(), true, packageName));
                                    }
                                }
                            } catch (OutOfMemoryError out) {
                                // If loading the icon or the label runs out of memory, that app is
                                // left out of the list and the loop moves on to the next one.
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                // The adapter is built on newData itself, so later changes to appData after the
                // swap are seen by this adapter.
                final CustomCheckAdapter3 newAdapter = new CustomCheckAdapter3(AppListActivity.this, newData);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The list and the adapter are replaced together, so the row clicks
                            // and the bulk toggle, which read these fields, work on the list now
                            // shown.
                            appData = newData;
                            adapter = newAdapter;
                            // 設定したアプリの数を保存
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores the count of launcher apps whose stored choice is true.
                            // Browsers with no launcher entry are not counted.
                            editor.putInt("selected_app", selected_app);
                            editor.apply();

                            pullToRefresh.setRefreshing(false); // 更新完了を通知
                            listView.setAdapter(adapter);

                            ikkatu_layout.setEnabled(true);
                            getListView().invalidateViews();


                            // 一括がONかOFFになっているかでチェックマークに反映
                            if (prefs.getBoolean("ikkatu_check", false)) {
                                ikkatu_check.setChecked(true);
                                ikkatu_flag = true;
                            } else {
                                ikkatu_check.setChecked(false);
                                ikkatu_flag = false;
                            }

                            // ここに一括チェックの項目を記述
                            ikkatu_layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The checkbox flips from its own state and the stored flag
                                    // flips from its stored value. Both were set from the same
                                    // value after the load, so they flip together.
                                    ikkatu_check.setChecked(!ikkatu_check.isChecked());
                                    selected_app = 0;

                                    // 一括チェック ON/OFF
                                    if (prefs.getBoolean("ikkatu_check", false)) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ikkatu_check", false);
                                        editor.apply();
                                        ikkatu_flag = false;
                                    } else {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ikkatu_check", true);
                                        editor.apply();
                                        ikkatu_flag = true;
                                    }

                                    // adapterの設定数を取得してループ、同じ操作を設定数分繰り返す
                                    try {
                                        // n is fixed before the loop. Each pass takes the first
                                        // row, removes it and appends a rebuilt copy with the new
                                        // state, so after n passes every row is replaced and the
                                        // order is unchanged. Example: A, B, C becomes B, C, A',
                                        // then C, A', B', then A', B', C'.
                                        for (int i = 0, n = adapter.getCount(); i < n; i++) {

                                            // データの一番目からの設定を取り出す
                                        CustomCheckData2 data = appData.get(0);
                                            icon = data.img;
                                            String text = data.text;
                                            String package_name = data.package_name;

                                            // 全チェック ON か OFF
                                            // 先頭の項目を取り除き、状態を変えて末尾に追加する
                                            if (ikkatu_flag) {
                                                // The count goes up once per row only when switching
                                                // on, so the saved count becomes n when on and 0
                                                // when off.
                                                selected_app++;
                                                appData.remove(0);
                                            appData.add(new CustomCheckData2(icon,text,true,package_name));

                                                // 選んだアプリに追加
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(package_name, true);
                                                editor.apply();
                                            } else {
                                                // Switching off clears every app, including browsers
                                                // that were chosen by default.
                                                appData.remove(0);
                                                appData.add(new CustomCheckData2(icon,text,false,package_name));

                                                // 選んだアプリからの項目を削除
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(package_name, false);
                                                editor.apply();
                                            }
                                        }
                                        // 設定したアプリの数を保存
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("selected_app", selected_app);
                                        editor.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    // Redraws the rows from the rebuilt entries; the adapter's
                                    // list already holds them, so no new adapter is needed.
                                    getListView().invalidateViews();
                                }
                            });
                        } catch (Exception e){
                            e.getStackTrace();
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Looks the ListView up on first use; onCreate already assigns it, so the lookup only runs if
     * the field is still null.
     */
    public final ListView getListView() {
        if (listView == null) {
                listView = findViewById(R.id.listView);
            }
        return listView;
    }

    // ここからアクティビティの設定
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 記録用ファイル呼び出し
        prefs = getSharedPreferences("app", MODE_PRIVATE);

        setContentView(R.layout.app_list_activity);
        getPackageManager();

	    // レイアウトの引用
        pullToRefresh = findViewById(R.id.pullToRefresh);
        back_button = findViewById(R.id.back_img);
        ikkatu_layout = findViewById(R.id.checkBox3);
        ikkatu_check = findViewById(R.id.checkBox1);
        listView = findViewById(R.id.listView);


        // リフレッシュする処理
        pullToRefresh.setOnRefreshListener(() -> refreshApps());

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Handler handler = new Handler();

                // With no delay, finish is posted to the main looper and runs after the current
                // click has finished being handled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 0);

            }
        });

        // 一覧を読込中に表示
        pullToRefresh.setRefreshing(true);

        // ここからアプリ一覧の表示
        ikkatu_layout.setEnabled(false);
        // The spinner was turned on just above and stays on until the loaded list is attached.
        selected_app = 0;
        // ここにリフレッシュの処理を記述
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler();
        // These are the same steps as refreshApps, except the rows go straight into appData and
        // the adapter is built from the worker thread. At this point the ListView has no adapter
        // yet.
        executor.execute(new Runnable() {
            public void run() {
                appData = new ArrayList<>();

                // ウェブブラウザ系のアプリは未設定なら選択済みにする
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

                // Browser apps are resolved first so their default true is stored before the
                // launcher loop reads preferences.
                PackageManager pm = getPackageManager();

                List<ResolveInfo> browserApps = pm.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);

                for(ResolveInfo info : browserApps) {

                    String packageName = info.activityInfo.packageName;
                    if(packageName != null) {
                        if (!prefs.contains(packageName)) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(packageName, true);
                            editor.apply();
                        }
                    }
                }

                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                launcherApps = pm.queryIntentActivities(mainIntent, 0);

                // アプリ一覧を名前順で並び替え
                try {
                    Collections.sort(launcherApps, new ResolveInfo.DisplayNameComparator(pm));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                if (launcherApps != null) {

                    for (ResolveInfo info : launcherApps) {

                        try {
                            String packageName = info.activityInfo.packageName;

                            try {
                                icon = null;
                                icon = info.loadIcon(pm);

                                if (!prefs.contains(packageName)) {

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(packageName, false);
                                    editor.apply();

                                    appData.add(new CustomCheckData2(icon, info.loadLabel(pm).toString(), false, packageName));
                                } else { // 既にアプリ設定がある場合
                                    if (!prefs.getBoolean(packageName, false)) {
                                        appData.add(new CustomCheckData2(icon, info.loadLabel(pm).toString(), false, packageName));
                                    } else {
                                        // Counted while building the list, as in refreshApps, and
                                        // saved after posting to the main thread.
                                        selected_app++;
                                        // チェック済みはリストの一番上に表示
                                        appData.add(0, new CustomCheckData2(icon, info.loadLabel(pm).toString(), true, packageName));
                                    }
                                }
                            } catch (OutOfMemoryError out) {
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                // Built on appData itself, which is why the row click and the bulk toggle can
                // change appData and then just redraw.
                adapter = new CustomCheckAdapter3(AppListActivity.this, appData);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 設定したアプリの数を保存
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("selected_app", selected_app);
                            editor.apply();

                            pullToRefresh.setRefreshing(false);
                            // Attaching the adapter shows the rows; the bulk row is enabled only
                            // after this.
                            listView.setAdapter(adapter);

                            ikkatu_layout.setEnabled(true);
                            getListView().invalidateViews();


                            // 一括がONかOFFになっているかでチェックマークに反映
                            if (prefs.getBoolean("ikkatu_check", false)) {
                                ikkatu_check.setChecked(true);
                                ikkatu_flag = true;
                            } else {
                                ikkatu_check.setChecked(false);
                                ikkatu_flag = false;
                            }

                            // ここに一括チェックの項目を記述
                            ikkatu_layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same toggle as in refreshApps. It rebuilds every row of
                                    // appData in place with the new state and writes each
                                    // package's choice.
                                    ikkatu_check.setChecked(!ikkatu_check.isChecked());
                                    selected_app = 0;

                                    // 一括チェック ON/OFF
                                    if (prefs.getBoolean("ikkatu_check", false)) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ikkatu_check", false);
                                        editor.apply();
                                        ikkatu_flag = false;
                                    } else {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ikkatu_check", true);
                                        editor.apply();
                                        ikkatu_flag = true;
                                    }

                                    // adapterの設定数を取得してループ、同じ操作を設定数分繰り返す
                                    try {
                                        for (int i = 0, n = adapter.getCount(); i < n; i++) {

                                            // データの一番目からの設定を取り出す
                                            CustomCheckData2 data = appData.get(0);
                                            icon = data.img;
                                            String text = data.text;
                                            String package_name = data.package_name;

                                            // 全チェック ON か OFF
                                            // 先頭の項目を取り除き、状態を変えて末尾に追加する
                                            if (ikkatu_flag) {
                                                selected_app++;
                                                appData.remove(0);
                                                appData.add(new CustomCheckData2(icon,text,true,package_name));

                                                // 選んだアプリに追加
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(package_name, true);
                                                editor.apply();
                                            } else {
                                                appData.remove(0);
                                                appData.add(new CustomCheckData2(icon,text,false,package_name));

                                                // 選んだアプリからの項目を削除
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(package_name, false);
                                                editor.apply();
                                            }
                                        }
                                        // 一括のチェック数を保存
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Saves n when switching on and 0 when switching off.
                                        editor.putInt("selected_app", selected_app);
                                        editor.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    // Redraws the visible rows from the rebuilt entries.
                                    getListView().invalidateViews();
                                }
                            });
                        } catch (Exception e){
                            e.getStackTrace();
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }


    @Override
    public void onResume(){
        // Only forwards to the superclass. The list is reloaded only by onCreate and by
        // pull-to-refresh, not on return to this screen.
        super.onResume();
    }


    @Override
    public void onStop() {
        // Nothing is cancelled here. A load already submitted keeps running and still posts its
        // result to the main thread.
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
