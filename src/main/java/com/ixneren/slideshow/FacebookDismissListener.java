package com.ixneren.slideshow;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
* Dismiss listener for the Facebook share warning dialog. It stores the checkbox choice and then launches the share intent.
*/
class FacebookDismissListener implements DialogInterface.OnDismissListener {
    final AppPreferences preferences;
    final CheckBox checkBox;
    final ShareTargetListener listener;

    FacebookDismissListener(ShareTargetListener shareTargetListener, AppPreferences appPreferences, CheckBox checkBox) {
        listener = shareTargetListener;
        preferences = appPreferences;
        this.checkBox = checkBox;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The checkbox starts checked, so leaving it ticked stores false and hides this warning
        // from then on; dismissing by any means records the choice.
        preferences.setShowFreeUpsell(!checkBox.isChecked());
        preferences.saveAsync();
        // The share is launched here after the dialog closes, not by the OK button.
        listener.task.launchShareIntent(listener.shareIntent);
    }
}
