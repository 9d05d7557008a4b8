package jp.gartenia.android.ad_blocker;

import android.graphics.drawable.Drawable;

/**
 * One row of the app selection: icon, name, whether the app is selected, and its package.
 */
public class CustomCheckData2 {
    public Drawable img;
    public String text;
    public boolean mute;
    public String package_name;

    public CustomCheckData2(Drawable img, String text, boolean mute, String package_name) {
        this.img = img;
        this.text = text;
        this.mute = mute;
        this.package_name = package_name;
    }

    public void mute_kirikae() {
        mute = !mute;
    }
}
