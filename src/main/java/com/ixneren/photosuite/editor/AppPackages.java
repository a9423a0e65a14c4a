/*
 * Static helpers that find which of several packages is installed and return a fixed pair of
 * strings, alongside the Face Changer package name.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixneren.common.android.IxnerenAppInfo;

public abstract class AppPackages {

    public static final String FACE_CHANGER_PACKAGE = IxnerenAppInfo.FACE_CHANGER.getPackageName();

    public static ApplicationInfo findInstalledApp(Context context, String[] packages) {
        ApplicationInfo ai = null;

        PackageManager packageManager = context.getPackageManager();

        // Returns the first package in array order that resolves. It returns null if none resolves
        // or the array is empty.
        for (String pkg : packages) {
            try {
                ai = packageManager.getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            break;
        }
        return ai;
    }

    public static String[] getGmailAttachmentDefaults() {
        return new String[]{"gmailMaxAttachmentSizeMB", "20"};
    }

}
