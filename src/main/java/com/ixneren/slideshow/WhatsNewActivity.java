/*
 * Shows a one-time "what's new" screen for the slideshow app until a fixed cutoff time. The static
 * block parses the cutoff once at class load. shouldShowWhatsNew compares it with the clock, the
 * seen flag in preferences and the current app, and showIfNeeded launches the activity when all of
 * them pass. onCreate marks the screen seen, fills the title, rewrites date labels in the content
 * and starts a pulsing icon animation; analytics is told about start and stop.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import ids.Ids;
import ids.Layouts;
import app.ids.ResourceIds;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.IxnerenAppInfo;
import geometry.Interpolation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WhatsNewActivity extends Activity {
    public static String whatsNewId = "wn0008";
    public static String cutoffDateString = "2018-03-01";
    /**
     * Midnight of the cutoff day in the device's default time zone. It is 0 when parsing fails,
     * which makes the screen count as expired.
     */
    public static long cutoffMillis;

    static {
        SimpleDateFormat dateDormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            cutoffMillis = dateDormat.parse(cutoffDateString).getTime();
        } catch (ParseException e) {
            e.getMessage();
            cutoffMillis = 0;
        }
    }

    // Replaces "DATE:<month>" and "DATE:<month>-<year>" labels with the month name, or clears them after the cutoff
    private void formatDateLabels(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().toString();
            if (!text.startsWith("DATE:")) return;
            // Drops the five-character prefix; for example, "DATE:3" leaves "3".
            text = text.substring(5);
            Locale defaultLocale = Locale.getDefault();
            if (text.matches("\\d|\\d\\d")) {
                // Year 1 and noon only fill the calendar; just the month name is read. The label
                // month is one-based, so "3" becomes index 2 and, in English, "March".
                text = new GregorianCalendar(1, Integer.parseInt(text, 10)-1, 1, 12, 0)
                    .getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.LONG, defaultLocale);
            } else if (text.matches("(\\d|\\d\\d)-\\d{4}")) {
                int dashIndex = text.indexOf('-');
                text = new GregorianCalendar(1, Integer.parseInt(text.substring(0, dashIndex), 10)-1, 1, 12, 0)
                    .getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.LONG, defaultLocale)
                    + " " + text.substring(dashIndex+1);
            }
            // After the cutoff, every DATE label is blanked whatever its format, including text
            // matching neither pattern.
            if (System.currentTimeMillis() > cutoffMillis) {
                text = "";
            }
            ((TextView)v).setText(text);
        } else if (v instanceof ViewGroup) {
            // Recurses into containers so labels anywhere under the content view are handled;
            // other views are left alone.
            ViewGroup vg = (ViewGroup) v;
            for (int i=0; i<vg.getChildCount(); i++) {
                formatDateLabels(vg.getChildAt(i));
            }
        }
    }

    public static boolean shouldShowWhatsNew(Context context) {
        // With debug flags on, the screen shows every time, skipping the seen flag, the cutoff and
        // the app check.
        if (DebugFlags.isEnabled()) return true;
        AppPreferences prefs = AppPreferences.getInstance(context);
        return !prefs.isWhatsNewSeen() && System.currentTimeMillis() <= cutoffMillis && IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER;
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, WhatsNewActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns whether the screen was opened, so the caller can tell if it launched.
     */
    public static boolean showIfNeeded(Context context) {
        if (shouldShowWhatsNew(context)) {
            launch(context);
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.whatsNew);

        AppPreferences prefs = AppPreferences.getInstance(this);
        // Marked seen on open rather than on close, so the screen won't return even if closed at
        // once; the save runs asynchronously.
        if (!prefs.isWhatsNewSeen()) {
            prefs.markWhatsNewSeen();
            prefs.saveAsync();
        }

        String whatsNewTitle = getString(ResourceIds.whatsNewTitle, getString(ResourceIds.appName));
        ((TextView)findViewById(Ids.whatsNewTitle)).setText(whatsNewTitle);
        formatDateLabels(findViewById(Ids.whatsNewContent));

        findViewById(Ids.closeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Scales from 100% to 115% around the view's centre in one-second cycles, repeated
        // forever.
        Animation pulseAnimation = 
            new ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f, 
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(1000);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setInterpolator(new PulseInterpolator());
        findViewById(Ids.pulsingIcon).startAnimation(pulseAnimation);
        ColorPickerImageView dot = (ColorPickerImageView) findViewById(Ids.colorDot);
        dot.setColor(Color.YELLOW);
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHolder.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        AnalyticsHolder.getInstance().onActivityStop(this);
        super.onStop();
    }

    private class PulseInterpolator implements Interpolator {
        // Rises and falls back within the first 40% of each cycle, then stays at rest
        @Override
        public float getInterpolation(float x) {
            if (x >= 0.4f) {
                return 0f;
            }
            
            // |0.2 - x| falls from 0.2 to 0 at x = 0.2 and climbs back to 0.2 at x = 0.4, giving a
            // symmetric rise and fall. With the one-second duration, the motion fills the first
            // 400 ms of each cycle.
            return Interpolation.mapRange(0f, 0.2f, Math.abs(0.2f - x), 1f, 0f); 
        }
        
    }
}
