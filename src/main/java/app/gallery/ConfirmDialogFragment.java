/*
 * Shows a confirmation dialog built from an inflated layout. Confirm opens the app's store page
 * and then runs an optional callback. Cancel only cancels the dialog. The callback is read when
 * the button is pressed, so it must be set with setOnConfirm before then.
 */
package app.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixneren.common.android.AppInfo;

import res.Layouts;
import res.Strings;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * When null, Confirm only opens the store page.
     */
    private Runnable onConfirm;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed, because the AlertDialog hosts the view itself, so the layout params
        // of the layout's root are not applied.
        View view = inflater.inflate(Layouts.confirmDialog, null);
        builder.setView(view)
        // Add action buttons
        .setPositiveButton(Strings.confirmOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppInfo.openStorePage(getActivity(), AppInfo.getStoreLink(getActivity()));
                if (onConfirm!=null) {
                    onConfirm.run();
                }
            }
        })
        .setNegativeButton(Strings.confirmCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancels the dialog this fragment created, which goes through the dialog's cancel
                // path rather than a plain dismiss.
                getDialog().cancel();
            }
        });

        return builder.create();
    }

    /**
     * Kept only in a field, so a fragment that the system recreates starts with no callback.
     */
    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm=onConfirm;
    }
}
