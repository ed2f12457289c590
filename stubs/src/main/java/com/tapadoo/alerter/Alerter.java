/*
 * STAND-IN for the Alerter library (com.tapadoo.alerter, not served here): a small banner with
 * the icon, title and text on the given colour at the top of the activity, removed after the
 * duration.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alerter {

    private final Activity activity;
    private CharSequence title = "";
    private CharSequence text = "";
    private int icon = 0;
    private int backgroundColor = Color.DKGRAY;
    private long duration = 3000;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence value) { title = value; return this; }
    public Alerter setIcon(int resId) { icon = resId; return this; }
    public Alerter setText(CharSequence value) { text = value; return this; }
    public Alerter setBackgroundColorInt(int color) { backgroundColor = color; return this; }
    public Alerter setDuration(long ms) { duration = ms; return this; }

    /**
     * Returns nothing here, whereas the library's show() returns the Alert it displays; the banner
     * is also added and removed at once, without the library's slide-in and slide-out animation.
     */
    public void show() {
        LinearLayout banner = new LinearLayout(activity);
        banner.setBackgroundColor(backgroundColor);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(pad, pad, pad, pad);
        if (icon != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(icon);
            banner.addView(image);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        texts.addView(titleView);
        texts.addView(textView);
        banner.addView(texts);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(() -> decor.removeView(banner), duration);
    }
}
