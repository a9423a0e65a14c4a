// Stand-in for the Facebook SDK's AppInviteDialog. There is no Facebook app to show the invite
// in, so it can never show, and show does nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
    }
}
