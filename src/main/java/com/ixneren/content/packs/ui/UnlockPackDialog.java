/*
 * Offers to show newly unlocked packs. The positive button opens DownloadPacksCardsActivity,
 * filtered by the include and exclude tags from the "it" and "et" arguments, and passes each
 * filter only when it is present. Analytics records whether the dialog was shown, confirmed or
 * rejected.
 */
package com.ixneren.content.packs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ixneren.common.android.AnalyticsHolder;

import res.Strings;

public class UnlockPackDialog extends DialogFragment {

    private String[] includeTags;
    private String[] excludeTags;
    /**
     * Set before the dialog closes on confirm, so onDismiss logs a rejection only when the dialog
     * ends any other way.
     */
    private boolean confirmed = false;

    /**
     * A null tag array is not written, so the activity applies no filter of that kind.
     */
    private void launchDownloadActivity() {
        DownloadPacksCardsActivity.DownloadPacksIntentBuilder intentBuilder = new DownloadPacksCardsActivity.DownloadPacksIntentBuilder(getActivity());
        if (excludeTags != null) {
            intentBuilder.putExcludeTags(excludeTags);
        }

        if (includeTags != null) {
            intentBuilder.putIncludeTags(includeTags);
        }

        Intent intent = intentBuilder.build();
        startActivity(intent);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read again here, so the tags match the arguments in effect when the
        // dialog is built.
        Bundle args = getArguments();
        if (args != null) {
            this.excludeTags = args.getStringArray("et");
            this.includeTags = args.getStringArray("it");
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        dialogBuilder.setPositiveButton(Strings.viewPacks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmed = true;
                AnalyticsHolder.getInstance().logEvent("unlockedPackDialog", "dialogConfirmed");
                launchDownloadActivity();
            }
        });
        dialogBuilder.setTitle(Strings.unlockedPackTitle);
        dialogBuilder.setMessage(Strings.unlockedPackMessage);

        AlertDialog dialog = dialogBuilder.create();
        AnalyticsHolder.getInstance().logEvent("unlockedPackDialog", "dialogShown");

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancel, or any dismissal that does not go through confirm, leaves confirmed false and is
        // logged as a rejection.
        if (!confirmed) {
            AnalyticsHolder.getInstance().logEvent("unlockedPackDialog", "dialogRejected");
        }
        super.onDismiss(dialog);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            this.excludeTags = args.getStringArray("et");
            this.includeTags = args.getStringArray("it");

        }

    }
}
