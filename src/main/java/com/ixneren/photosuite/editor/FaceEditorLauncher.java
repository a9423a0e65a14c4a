package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.photosuite.drawer.FaceEditorPromoActivity;

import resources.StringIds;

import java.io.File;

/**
 * Launches Face Editor to edit the photo
 */
public abstract class FaceEditorLauncher {
    
    private static final String FACE_EDITOR_PACKAGE = IxnerenAppInfo.FACE_EDITOR.getPackageName();
    
    /**
     * Creates Face Editor intent to edit given path.
     */
    private static Intent createEditIntent(Context context, String path) {
        // The edit action must match what Face Editor registers, or resolveActivity finds nothing.
        Intent intent = new Intent("com.ixneren.faceeditor.EDIT");

        // The authority must equal a FileProvider declared as "<package>.provider", and the path
        // must lie under its configured roots.
        Uri imageUri = FileProvider.getUriForFile(context,
                AppInfo.getAppPackageName(context) + ".provider",
                new File(path));

        intent.setDataAndType(imageUri, "image/*");
        // Access is granted directly to the Face Editor package, because the intent carries no
        // grant flags. The grant happens even if no activity is started.
        context.grantUriPermission(FACE_EDITOR_PACKAGE,
                imageUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        return intent;
    }
    
    private static void showFaceEditorInstall(Activity activity, AdPlacement adPlacement) {
        AppInfo.showAppInstallDialog(activity, adPlacement, FACE_EDITOR_PACKAGE);
    }

    /**
     * Launches Face Editor for editing the given image path.
     *
     * @param activity
     * @param editRequestCode
     *            returned in the activity result when editing is done
     * @param path
     *            to edit
     * @param adPlacement
     *            passed to the install dialog
     */
    public static void editImage(Activity activity, int editRequestCode, String path, AdPlacement adPlacement) {
        Intent intent = createEditIntent(activity, path);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, editRequestCode);
        } else {
            // If Face Editor is not installed, the promo screen opens. If it is installed but
            // nothing handles the action, a toast and the install dialog are shown.
            if (!AppInfo.isAppInstalled(activity, FACE_EDITOR_PACKAGE)) {
                activity.startActivity(new Intent(activity, FaceEditorPromoActivity.class));
            } else {
                AppInfo.showToast(activity, StringIds.faceEditorMissingMessage);
                showFaceEditorInstall(activity, adPlacement);
            }
        }
    }
    
}
