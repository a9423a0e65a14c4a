/*
 * Shows a dialog with a text field for feedback. Send builds an email whose subject carries the
 * app name and whose body starts with the support id and version name, followed by the typed text;
 * it then runs an optional callback. Send stays disabled while the field is empty. The show
 * listener sets the button's first state, and a text watcher updates it after each edit.
 */
package app.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.SupportTagProvider;

import res.Ids;
import res.Layouts;
import res.Strings;

public class FeedbackDialogFragment extends DialogFragment {

    /**
     * When null, Send only hands the email off.
     */
    private Runnable onSent;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(Layouts.feedbackDialog, null);

        // Declared final so that the Send handler, the show listener and the watcher can all read
        // its current text.
        final EditText editText = (EditText) view.findViewById(Ids.feedbackText);

        builder.setView(view);

        builder.setPositiveButton(Strings.feedbackSend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The body is built when Send is pressed, so it holds exactly the text in the
                // field at that moment.
                AppInfo.sendEmail(getActivity(), getString(Strings.appName) + " Feedback",
                        "Support id: " + SupportTagProvider.getSupportId(getContext()) + "\nVersion: " + AppInfo.getVersionName(getActivity()) + "\n\n" + editText.getText(), null, "Send feedback...", "feedback+" + AppInfo.getAppTag(getContext()) + "@support.example");
                if (onSent!=null) {
                    onSent.run();
                }
            }
        });
        builder.setNegativeButton(Strings.feedbackCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getDialog().cancel();
            }
        });

        // The watcher below captures this same instance to reach the button, so the dialog is
        // created before the listeners are attached.
        final AlertDialog dialog = builder.create();

        // The positive button exists only once the dialog is shown, so its state is set here from
        // the current text rather than on the builder. The null check covers a dialog without that button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                final Button button = ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button!=null) {
                    button.setEnabled(editText.getText().length()!=0);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override public void afterTextChanged(Editable editable) {
                // Example: typing one character into an empty field gives length 1 and enables
                // Send; deleting it gives 0 and disables Send again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable.length()!=0);
            }
            @Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
        });

        return dialog;
    }

    /**
     * Read when Send is pressed, so it must be set before then.
     */
    public void setOnSent(Runnable onSent) {
        this.onSent=onSent;
    }
}
